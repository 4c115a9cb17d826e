/*
 * Fetches a video title from YouTube's public oEmbed endpoint. fetchTitle runs a blocking OkHttp
 * GET on the IO dispatcher and parses the body into OEmbedDto with Gson. It returns the trimmed
 * title, or null on any failure.
 */
package com.welmenix.manager26.data.education

import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The default client gives up after 12 seconds to connect or 12 seconds to read.
 */
class YouTubeOEmbedService(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()
) {
    suspend fun fetchTitle(videoId: String): String? = withContext(Dispatchers.IO) {
        val watchUrl = "https://www.youtube.com/watch?v=$videoId"
        val endpoint = "https://www.youtube.com/oembed?url=$watchUrl&format=json"
        // runCatching turns network and JSON exceptions into null, as do a non-2xx status, a blank
        // body or an empty title.
        runCatching {
            client.newCall(
                Request.Builder()
                    .url(endpoint)
                    .get()
                    .build()
            ).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val body = response.body?.string().orEmpty()
                if (body.isBlank()) return@withContext null
                Gson().fromJson(body, OEmbedDto::class.java)?.title?.trim()?.takeIf { it.isNotEmpty() }
            }
        }.getOrNull()
    }
}
