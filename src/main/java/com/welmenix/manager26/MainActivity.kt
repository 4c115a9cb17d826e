package com.welmenix.manager26

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.welmenix.manager26.data.local.AppPreferences
import com.welmenix.manager26.data.repository.ShopRepository
import com.welmenix.manager26.sync.DashboardSyncWorker
import com.welmenix.manager26.sync.OfflineSyncWorker
import com.welmenix.manager26.util.LocaleHelper
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** The launcher: applies the stored language, schedules background sync and shows the app. */
class MainActivity : ComponentActivity() {

    private var language = "fr"

    override fun attachBaseContext(newBase: Context) {
        // The language must be known before any resource is read, so it is read synchronously.
        language = runBlocking { AppPreferences(newBase).languageFlow.first() }
        super.attachBaseContext(LocaleHelper.wrap(newBase, language))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LocaleHelper.applyToActivity(window.decorView, language)
        scheduleBackgroundSync(applicationContext)
        val repository = ShopRepository(applicationContext)
        // A language change recreates the activity, so attachBaseContext applies the new one.
        setContent { WelmenixApp(repository) { recreate() } }
    }

    companion object {
        const val DASHBOARD_SYNC_WORK = "dashboard_sync"
        const val OFFLINE_SYNC_WORK = "offline_sync"

        /** No library manifest entry initialises WorkManager here, so the app does it itself. */
        fun scheduleBackgroundSync(context: Context) {
            if (!WorkManager.isInitialized()) {
                WorkManager.initialize(context, Configuration.Builder().build())
            }
            val online = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val workManager = WorkManager.getInstance(context)
            workManager.enqueueUniquePeriodicWork(
                DASHBOARD_SYNC_WORK,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<DashboardSyncWorker>(30, TimeUnit.MINUTES).setConstraints(online).build(),
            )
            workManager.enqueueUniquePeriodicWork(
                OFFLINE_SYNC_WORK,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<OfflineSyncWorker>(6, TimeUnit.HOURS).setConstraints(online).build(),
            )
        }
    }
}
