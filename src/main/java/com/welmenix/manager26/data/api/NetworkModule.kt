package com.welmenix.manager26.data.api

import com.welmenix.manager26.BuildConfig
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkModule {
    private val client: OkHttpClient by lazy {
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
        // Interceptors run in the order added, so JsonValidationInterceptor wraps logging and
        // receives the response after logging has seen it.
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(JsonValidationInterceptor()) // Validate JSON before parsing
            .addInterceptor(logging)
            .build()
    }

    private val retrofit: Retrofit by lazy {
        // Retrofit requires a base URL ending in '/'; trimming first leaves exactly one. The JVM
        // property saas.api.base points runs and tests at another server.
        val base = System.getProperty("saas.api.base", BuildConfig.SAAS_API_BASE).trimEnd('/')
        Retrofit.Builder()
            .baseUrl("$base/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    val api: SaasApiService by lazy { retrofit.create(SaasApiService::class.java) }
}
