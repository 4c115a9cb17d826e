/*
 * Checks JsonValidationInterceptor against a real loopback HttpServer that answers each request
 * with its own body, using the status and content type named in the query string. HTML or PHP
 * answers with a 2xx status must make the call throw InvalidApiResponseException. JSON bodies,
 * whatever their content type, and error statuses must come through unchanged. The server starts
 * before each test and stops after it.
 */
package com.welmenix.manager26.data.api

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test

class JsonValidationInterceptorTest {
    private val client = OkHttpClient.Builder().addInterceptor(JsonValidationInterceptor()).build()

    // Echoes the request body back with the status and content type named in the query.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val q = ex.requestURI.rawQuery.split("&").associate {
                it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            val body = ex.requestBody.readBytes()
            ex.responseHeaders.add("Content-Type", q.getValue("type"))
            // The declared length is the echoed body's size, so the client reads back exactly what
            // it sent.
            ex.sendResponseHeaders(q.getValue("status").toInt(), body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
    }

    @Before
    fun start() = server.start()

    @After
    fun stop() = server.stop(0)

    private fun call(status: Int, type: String, body: String) = client.newCall(
        Request.Builder()
            .url("http://127.0.0.1:${server.address.port}/?status=$status&type=${URLEncoder.encode(type, "UTF-8")}")
            .post(body.toRequestBody())
            .build(),
    ).execute()

    @Test
    fun successfulHtmlOrPhpAnswerIsRejected() {
        // The third case puts a newline and spaces before <!DOCTYPE, so leading whitespace must
        // not hide the HTML, and 201 counts as a success just like 200.
        listOf(
            Triple(200, "text/html", "<html><body>Maintenance</body></html>"),
            Triple(200, "application/json", "<?php echo 'x';"),
            Triple(201, "application/json", "\n  <!DOCTYPE html><html></html>"),
        ).forEach { (status, type, body) ->
            assertThrows(body, InvalidApiResponseException::class.java) { call(status, type, body).close() }
        }
    }

    @Test
    fun jsonBodyOrErrorStatusPassesWithBodyIntact() {
        // The hundred numbers make the body long, so the comparison below shows the whole body is
        // passed on and not only its start.
        val longJson = """{"ok":true,"items":[${(1..100).joinToString(",")}]}"""
        listOf(
            Triple(200, "text/html", longJson),
            Triple(200, "application/json", "[1,2]"),
            Triple(500, "text/html", "<html>Internal error</html>"),
        ).forEach { (status, type, body) ->
            call(status, type, body).use { response ->
                assertEquals(status, response.code)
                // Comparing the full string shows the caller can still read the body the
                // interceptor has looked at.
                assertEquals(body, response.body!!.string())
            }
        }
    }
}
