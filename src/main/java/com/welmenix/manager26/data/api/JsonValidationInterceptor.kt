/*
 * Inspects each OkHttp response before callers read it, peeking at the start of the body and
 * checking Content-Type. A successful response that looks like HTML is closed and turned into
 * InvalidApiResponseException, and every other response passes through unchanged.
 */
package com.welmenix.manager26.data.api

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Rejects successful responses whose content looks like HTML/PHP instead of JSON
 * by throwing InvalidApiResponseException.
 */
class JsonValidationInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        val body = response.body ?: return response

        // peekBody copies up to 256 bytes, leaving the real body unread for the caller.
        val peek = response.peekBody(256).string().trimStart()
        val contentType = response.header("Content-Type").orEmpty().lowercase()
        val isHtmlLike = contentType.contains("text/html") || peek.startsWith("<?php") || peek.startsWith("<!") || peek.startsWith("<")

        // Only successful responses are rejected: an HTML error page with status 500 passes
        // through, and a text/html reply whose body starts with { is kept.
        if (response.isSuccessful && isHtmlLike && !peek.startsWith("{") && !peek.startsWith("[") ) {
            body.close()
            throw InvalidApiResponseException()
        }
        return response
    }
}
