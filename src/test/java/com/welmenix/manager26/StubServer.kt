package com.welmenix.manager26

import java.io.File
import kotlin.concurrent.thread

/**
 * Runs stubs/shop_server.py for the tests of this JVM on one loopback port, and points the app's
 * server settings (saas.api.base, backup.api.base) at it. A restart keeps the port, because the
 * app reads the settings once per process.
 */
object StubServer {
    private var process: Process? = null
    private var releases = "releases_none.json"
    var port = 0
        private set
    val log = StringBuffer()

    fun ensureStarted(releaseList: String = "releases_none.json") {
        if (process?.isAlive == true) return
        releases = releaseList
        start()
    }

    fun start() {
        val command = listOf("python3", "stubs/shop_server.py", "--port", port.toString(), "--releases", "stubs/$releases")
        val started = ProcessBuilder(command).directory(File(".")).redirectErrorStream(true).start()
        val reader = started.inputStream.bufferedReader()
        port = reader.readLine().removePrefix("LISTENING").trim().toInt()
        thread(isDaemon = true) { reader.forEachLine { log.appendLine(it) } }
        process = started
        System.setProperty("saas.api.base", "http://127.0.0.1:$port")
        System.setProperty("backup.api.base", "http://127.0.0.1:$port")
        Runtime.getRuntime().addShutdownHook(Thread { started.destroy() })
    }

    fun stop() {
        process?.let { it.destroy(); it.waitFor() }
        process = null
    }
}
