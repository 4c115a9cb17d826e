package com.welmenix.manager26.data.update

import android.app.Application
import com.welmenix.manager26.BuildConfig
import com.welmenix.manager26.data.api.AppUpdateCheckResponse
import com.welmenix.manager26.data.api.AppUpdateInstalledRequest
import com.welmenix.manager26.data.api.NetworkModule
import java.io.File
import kotlin.coroutines.cancellation.CancellationException

class AppUpdateRepository(private val application: Application) {

    /**
     * Asks the server whether this build must or may be updated; any failure except cancellation
     * comes back as [Result.failure].
     */
    suspend fun checkForUpdate(designation: String?): Result<AppUpdateCheckResponse> = try {
        Result.success(
            NetworkModule.api.checkAppUpdate(
                versionCode = BuildConfig.VERSION_CODE,
                versionName = BuildConfig.VERSION_NAME,
                designation = designation,
            ),
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * The folder must stay the cache-path that res/xml/file_paths.xml shares, or FileProvider
     * cannot hand the APK to the installer.
     */
    fun apkCacheFile(versionCode: Int): File =
        File(File(application.cacheDir, "app_updates").apply { mkdirs() }, "update_$versionCode.apk")

    /** Throws when the report fails. */
    suspend fun reportInstalled(releaseId: Int, releaseCode: Int, designation: String?) {
        NetworkModule.api.reportAppUpdateInstalled(
            AppUpdateInstalledRequest(updateId = releaseId, versionCode = releaseCode, designation = designation),
        )
    }
}
