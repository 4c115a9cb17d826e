/*
 * Launches the app with a release list whose download checksum does not match. It starts the
 * required update and expects the checksum error, no non-empty file left in the cache's
 * app_updates folder, and no INSTALLED report to the stub server.
 */
package com.welmenix.manager26.update

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.welmenix.manager26.AppTest
import com.welmenix.manager26.R
import com.welmenix.manager26.StubServer
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Test

/** J19: a download whose SHA-256 differs from the release's is refused and deleted. */
class BadChecksumTest : AppTest("releases_bad_checksum.json") {
    @Test
    fun wrongChecksumShowsTheErrorAndDeletesTheFile() {
        launch()
        waitForText(string(R.string.app_update_required_title))
        compose.onNodeWithText(string(R.string.app_update_download_action)).performClick()
        waitForText(string(R.string.app_update_error_checksum))
        // orEmpty covers a missing folder; only files with content count as kept downloads.
        assertFalse(File(context.cacheDir, "app_updates").listFiles().orEmpty().any { it.length() > 0 })
        assertFalse("INSTALLED" in StubServer.log)
    }
}
