/*
 * Checks ShopSnapshotStore's file naming, download, validation and retry rules against the stub
 * server, with an optional in-process proxy that spoils the stub's answers. Each test sets
 * backup.api.base to the stub, and faultyBackup points it at the proxy instead. The proxy counts
 * requests in hits, so the number of attempts can be asserted. stop() shuts the proxy down and
 * restores the stub address, so later tests reach the real server.
 */
package com.welmenix.manager26.data.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.welmenix.manager26.StubServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShopSnapshotStoreTest {
    private val store by lazy { ShopSnapshotStore(ApplicationProvider.getApplicationContext<Context>()) }
    /**
     * A getter, so it follows whatever port StubServer holds at the time of use.
     */
    private val stubBase get() = "http://127.0.0.1:${StubServer.port}"
    private var proxy: HttpServer? = null
    private val hits = AtomicInteger()

    @Before
    fun start() {
        StubServer.ensureStarted()
        System.setProperty("backup.api.base", stubBase)
    }

    @After
    fun stop() {
        proxy?.stop(0)
        System.setProperty("backup.api.base", stubBase)
    }

    /**
     * Points the app at a backup server that forwards each request to the stub and spoils the
     * answer: [fault] turns the stub's bytes into a status and a body; status 0 drops the connection.
     */
    private fun faultyBackup(fault: (ByteArray) -> Pair<Int, ByteArray>) {
        // Stops any earlier proxy and resets the counter, so each call starts a fresh count of
        // attempts.
        proxy?.stop(0)
        hits.set(0)
        val upstream = OkHttpClient()
        proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                hits.incrementAndGet()
                // The original path and body are forwarded to the stub as a POST.
                val forward = Request.Builder().url(stubBase + ex.requestURI).post(ex.requestBody.readBytes().toRequestBody()).build()
                val real = upstream.newCall(forward).execute().use { it.body!!.bytes() }
                val (status, body) = fault(real)
                // Closing the exchange without sending headers drops the connection, and the
                // client sees that as a network failure.
                if (status == 0) return@createContext ex.close()
                ex.sendResponseHeaders(status, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        System.setProperty("backup.api.base", "http://127.0.0.1:${proxy!!.address.port}")
    }

    /**
     * Lowercase hex SHA-256 of the whole file, the same form as result.sha256.
     */
    private fun sha256(file: File) = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    @Test
    fun fileNameIsTheLowercasedDesignationWithUnsafeCharactersReplaced() {
        // Trims and lowercases, turns the inner space into an underscore, and falls back to shop
        // when the designation is blank.
        assertEquals("shop_main_store.db", store.snapshotFile(" Main Store ").name)
        assertEquals("shop_shop.db", store.snapshotFile("   ").name)
        val escaped = store.snapshotFile("../Épicerie")
        // The two dots, the slash and É each become an underscore, giving four after the shop_
        // prefix, and the file stays in the same directory as any other snapshot.
        assertEquals("shop_____picerie.db", escaped.name)
        assertEquals(store.snapshotFile("x").parentFile, escaped.parentFile)
    }

    @Test
    fun downloadStoresTheSnapshotWithItsSizeHashAndSyncTime() {
        // Padding and capitals in the designation still store the file under boutique_centre.
        val result = runBlocking { store.downloadAndReplace(" Boutique_Centre ") } as SnapshotDownloadResult.Success
        val file = store.snapshotFile("boutique_centre")
        assertTrue(store.hasValidSnapshot("boutique_centre"))
        assertEquals(file.length(), result.sizeBytes)
        assertEquals(sha256(file), result.sha256)
        val lastSync = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT value FROM meta WHERE key = 'last_sync'", null).use { it.moveToFirst(); it.getString(0) }
        }
        // lastSyncIso must equal the last_sync value in the downloaded file's meta table.
        assertEquals(lastSync, result.lastSyncIso)
    }

    @Test
    fun nonSqliteOrTooSmallPayloadIsRefusedAndTheCurrentSnapshotKept() {
        runBlocking { store.downloadAndReplace("boutique_centre") }
        val file = store.snapshotFile("boutique_centre")
        val before = sha256(file)
        // The first spoiler cuts off the start of the file, so the payload loses its SQLite
        // header; the second keeps only 200 bytes; both must leave the stored file unchanged.
        listOf<(ByteArray) -> ByteArray>({ it.copyOfRange(512, 4096) }, { it.copyOf(200) }).forEach { spoil ->
            faultyBackup { 200 to spoil(it) }
            assertEquals(SnapshotDownloadResult.Error("invalid_db"), runBlocking { store.downloadAndReplace("boutique_centre") })
            // A single request shows that an invalid payload is not fetched again.
            assertEquals(1, hits.get())
            assertEquals(before, sha256(file))
        }
        // No .tmp file may be left behind after a refused download.
        assertTrue(file.parentFile!!.listFiles()!!.none { it.name.endsWith(".tmp") })
        faultyBackup { 200 to it.copyOf(200) }
        runBlocking { store.downloadAndReplace("epicerie_nord") }
        // A shop with no earlier snapshot must not end up with one after a refused payload.
        assertFalse(store.hasValidSnapshot("epicerie_nord"))
    }

    @Test
    fun onlyNetworkAndServerErrorsAreTriedAgain() {
        // Each case is (status, expected error, attempts): 500 and a dropped connection are tried
        // three times, while 404 and 429 are tried once; the body is cut in half, so no answer
        // ever carries a whole file.
        listOf(
            Triple(500, "server", 3),
            Triple(0, "network", 3),
            Triple(404, "not_found", 1),
            Triple(429, "rate_limited", 1),
        ).forEach { (status, message, attempts) ->
            faultyBackup { status to it.copyOf(it.size / 2) }
            assertEquals(SnapshotDownloadResult.Error(message), runBlocking { store.downloadAndReplace("epicerie_nord") })
            assertEquals(message, attempts, hits.get())
        }
    }
}
