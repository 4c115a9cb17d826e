/*
 * Serves shop data to the screens offline-first, answering each call with a result object that
 * carries a short string error code instead of throwing. Reads try, in order, the demo provider
 * when demo mode is on, the downloaded local snapshot through LocalShopDbReader, and then the Room
 * caches: one dashboard row and one JSON list per module kind. A full sync downloads the snapshot;
 * only on a "network" error does it fall back to the module sync API, and then to a LAN server
 * that is pinged before syncFromLan fills the module cache. Full syncs and logout share one mutex.
 * cacheDashboard checks the stored designation inside a transaction, so a logout's clearing is not
 * undone by a late write.
 */
package com.welmenix.manager26.data.repository

import android.content.Context
import androidx.room.withTransaction
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welmenix.manager26.data.LanDefaults
import com.welmenix.manager26.data.ListPagination
import com.welmenix.manager26.data.api.DashboardResponse
import com.welmenix.manager26.data.api.DashboardStats
import com.welmenix.manager26.data.api.HandshakeRequest
import com.welmenix.manager26.data.api.InvalidApiResponseException
import com.welmenix.manager26.data.api.ModuleListItem
import com.welmenix.manager26.data.api.ModuleListResponse
import com.welmenix.manager26.data.api.NetworkModule
import com.welmenix.manager26.data.api.ProductSalesPoint
import com.welmenix.manager26.data.api.SalesRatePoint
import com.welmenix.manager26.data.api.SyncAllRequest
import com.welmenix.manager26.data.demo.DemoDataProvider
import com.welmenix.manager26.data.local.AppDatabase
import com.welmenix.manager26.data.local.AppPreferences
import com.welmenix.manager26.data.local.DashboardCacheEntity
import com.welmenix.manager26.data.local.LocalShopDbReader
import com.welmenix.manager26.data.local.OfflineModuleCacheEntity
import com.welmenix.manager26.data.local.ShopSnapshotStore
import com.welmenix.manager26.data.local.SnapshotDownloadResult
import com.welmenix.manager26.data.local.SyncMetaEntity
import com.welmenix.manager26.ui.modules.ModuleDataKind
import com.welmenix.manager26.util.SmartSearch
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Everything is built from the application context rather than the one passed in, so keeping the
 * repository does not keep the caller's Context alive.
 */
class ShopRepository(context: Context) {

    private val appContext = context.applicationContext
    private val api = NetworkModule.api
    private val db = AppDatabase.get(appContext)
    private val dashboardDao = db.dashboardDao()
    private val offlineDao = db.offlineModuleDao()
    private val syncMetaDao = db.syncMetaDao()
    private val prefs = AppPreferences(appContext)
    private val snapshotStore = ShopSnapshotStore(appContext)
    private val localDb = LocalShopDbReader(appContext)
    private val gson = Gson()

    private companion object {
        /**
         * Shared by every repository, so that no full cloud sync runs while another one or a logout
         * does.
         */
        val cloudSyncMutex = Mutex()
    }

    /**
     * Used only by pingLan, whose failure on any exception makes an unreachable host count as
     * absent once the 8 second connect timeout runs out.
     */
    private val pingClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * Used only by syncFromLan for the one blocking GET of the whole LAN data set.
     */
    private val lanClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()

    /**
     * These are preference flows passed straight through. Screens watching dataRefreshEpochFlow
     * rely on the notifyDataRefresh calls made after a demo login and after a completed full sync.
     */
    val designationFlow = prefs.designationFlow
    val languageFlow = prefs.languageFlow
    val lanIpFlow = prefs.lanIpFlow
    val lanPortFlow = prefs.lanPortFlow
    val snapshotSizeFlow = prefs.snapshotSizeFlow
    val demoModeFlow = prefs.demoModeFlow
    val dataRefreshEpochFlow = prefs.dataRefreshEpochFlow

    suspend fun getDesignation() = prefs.getDesignation()

    suspend fun isDemoMode() = prefs.isDemoMode()

    /**
     * Accepts a shop at once when its snapshot is already on the device, with no network needed;
     * otherwise the handshake must answer ok with designation.matches true. Error codes: "empty"
     * for a blank input, "not_found", "network" for an IOException and "server" for any other
     * exception. Every success turns demo mode off and stores the trimmed designation.
     */
    suspend fun login(designation: String): LoginResult {
        val normalized = designation.trim()
        if (normalized.isEmpty()) return LoginResult.Error("empty")

        // Offline-first: the local snapshot is the source of truth when present.
        if (localDb.isReady(normalized)) {
            prefs.setDemoMode(false)
            prefs.saveDesignation(normalized)
            return LoginResult.Success
        }

        return try {
            val response = api.handshake(
                HandshakeRequest(dbDesignation = normalized),
            )
            // A missing designation block in the response compares as not true, so it counts as
            // not found rather than as an error.
            val shopFound = response.ok && response.designation?.matches == true
            if (shopFound) {
                prefs.setDemoMode(false)
                prefs.saveDesignation(normalized)
                LoginResult.Success
            } else {
                LoginResult.Error("not_found")
            }
        } catch (_: IOException) {
            LoginResult.Error("network")
        } catch (_: Exception) {
            LoginResult.Error("server")
        }
    }

    /**
     * Needs no network and always succeeds. The demo data is reset so each demo session starts
     * from the same state, and the refresh signal makes open screens reload.
     */
    suspend fun loginDemo(): LoginResult {
        prefs.setDemoMode(true)
        prefs.saveDesignation(DemoDataProvider.DEMO_DESIGNATION)
        DemoDataProvider.reset()
        prefs.notifyDataRefresh()
        return LoginResult.Success
    }

    /**
     * Full cloud synchronization: refreshes the offline data, then the dashboard cache.
     *
     * Serialized via [cloudSyncMutex] so two runs, or a run and a logout, cannot overlap.
     */
    suspend fun performFullCloudSync(designation: String): OfflineSyncResult = cloudSyncMutex.withLock {
        // The lock stays held for the whole body, including the snapshot download, the API call
        // and any LAN fallback, so a logout started meanwhile waits for all of them.
        val normalized = designation.trim()
        if (normalized.isEmpty()) return@withLock OfflineSyncResult.Error("empty")

        // In demo mode nothing is downloaded; the result reports no sync time, zero modules and no
        // snapshot.
        if (isDemoMode()) {
            DemoDataProvider.reset()
            prefs.notifyDataRefresh()
            return@withLock OfflineSyncResult.Success(null, 0, false)
        }

        val result = syncAllOfflineData(normalized)
        // On failure neither the dashboard is refreshed nor the refresh signal sent, so screens
        // keep what they show.
        if (result is OfflineSyncResult.Error) return@withLock result

        // Re-reads the dashboard, from the fresh snapshot when there is one, so that it gets
        // cached; the returned value is not used.
        fetchDashboard(normalized, forceNetwork = false)

        prefs.notifyDataRefresh()
        result
    }

    /** Downloads the shop snapshot into the local store. */
    suspend fun downloadShopSnapshot(designation: String): SnapshotDownloadResult {
        val normalized = designation.trim()
        if (normalized.isEmpty()) return SnapshotDownloadResult.Error("empty")
        // A blank designation is rejected before the snapshot store is touched.
        return snapshotStore.downloadAndReplace(normalized)
    }

    /**
     * The designation is passed on as given, without the trim the other methods apply.
     */
    fun hasLocalShopSnapshot(designation: String): Boolean = localDb.isReady(designation)

    /**
     * Gives 0 when no snapshot exists or the path is not a regular file.
     */
    fun snapshotFileSize(designation: String): Long {
        val file = snapshotStore.snapshotFile(designation)
        return if (file.isFile) file.length() else 0L
    }

    /**
     * Downloads the shop snapshot and stores it as the offline source of truth.
     * On a network error falls back to the module sync API, then to the LAN server.
     */
    suspend fun syncAllOfflineData(designation: String): OfflineSyncResult {
        // Returns at the first path that works. Snapshot success returns at once; a snapshot error
        // other than "network" is returned as is. Otherwise the module API is tried, and each API
        // failure then tries the LAN server before it reports its own code.
        val normalized = designation.trim()
        if (normalized.isEmpty()) return OfflineSyncResult.Error("empty")

        val snapshot = downloadShopSnapshot(normalized)
        if (snapshot is SnapshotDownloadResult.Success) {
            val now = System.currentTimeMillis()
            // The snapshot wins over every older copy: the module and dashboard tables are emptied
            // for all designations, then the dashboard is cached again from the snapshot.
            prefs.saveSnapshotMeta(now, snapshot.sizeBytes, snapshot.lastSyncIso)
            offlineDao.clearAll()
            dashboardDao.clearAll()
            // If the reader gives no dashboard, or the stored designation differs, the dashboard
            // table stays empty after the clear above.
            localDb.fetchDashboard(normalized)?.let { cacheDashboard(normalized, it) }
            // The whole snapshot counts as one module in the sync metadata and in the result.
            syncMetaDao.upsert(
                SyncMetaEntity(
                    designation = normalized,
                    lastCloudSync = snapshot.lastSyncIso,
                    lastLocalSyncAt = now,
                    moduleCount = 1,
                ),
            )
            return OfflineSyncResult.Success(
                lastSync = snapshot.lastSyncIso,
                moduleCount = 1,
                snapshotDownloaded = true,
                snapshotSizeBytes = snapshot.sizeBytes,
            )
        }

        // Only a "network" snapshot failure leads on to the API and LAN fallbacks.
        if (snapshot is SnapshotDownloadResult.Error && snapshot.message != "network") {
            return OfflineSyncResult.Error(snapshot.message)
        }

        return try {
            val response = api.syncAll(SyncAllRequest(dbDesignation = normalized))
            // An ok answer with no modules counts as a failure and goes to the LAN fallback, like
            // an error answer does.
            if (response.ok && !response.modules.isNullOrEmpty()) {
                var successCount = 0
                val now = System.currentTimeMillis()
                for ((kindName, payload) in response.modules) {
                    val items = payload.items
                    // A kind with a null or empty item list is neither written nor counted in
                    // successCount.
                    if (items.isNullOrEmpty()) continue
                    val json = gson.toJson(payload.items)
                    offlineDao.upsert(
                        OfflineModuleCacheEntity(
                            designation = normalized,
                            moduleKind = kindName,
                            payloadJson = json,
                            total = payload.total,
                            syncedAt = now,
                        ),
                    )
                    successCount++
                }
                syncMetaDao.upsert(
                    SyncMetaEntity(
                        designation = normalized,
                        lastCloudSync = response.lastSync,
                        lastLocalSyncAt = now,
                        moduleCount = successCount,
                    ),
                )
                OfflineSyncResult.Success(response.lastSync, successCount)
            } else {
                // The LAN result is used only when it succeeded with at least one module;
                // otherwise the server's message is reported, or "server" when it sent none.
                tryLanFallbackSync(normalized) ?: OfflineSyncResult.Error(
                    response.message ?: "server",
                )
            }
        } catch (_: InvalidApiResponseException) {
            // Each catch keeps a code naming the kind of API failure, and that code is reported
            // only when the LAN fallback also gives nothing.
            tryLanFallbackSync(normalized) ?: OfflineSyncResult.Error("api_not_deployed")
        } catch (_: IOException) {
            tryLanFallbackSync(normalized) ?: OfflineSyncResult.Error("network")
        } catch (_: Exception) {
            tryLanFallbackSync(normalized) ?: OfflineSyncResult.Error("server")
        }
    }

    /**
     * Reads the dashboard from the local snapshot, falling back to the cached copies.
     */
    suspend fun fetchDashboard(designation: String, forceNetwork: Boolean = false): DashboardResult {
        // Order: demo data, then the snapshot, cached on each read, then the stored dashboard row,
        // then a dashboard built from the cached client list. All but demo report fromCache true.
        // A blank designation is not rejected here, so it falls through to the cache lookups.
        val normalized = designation.trim()
        if (isDemoMode()) {
            return DashboardResult.Success(DemoDataProvider.dashboard(), fromCache = false)
        }

        val localDashboard = if (localDb.isReady(normalized)) {
            localDb.fetchDashboard(normalized)
        } else {
            null
        }

        // A snapshot that is ready but cannot be read goes on to the caches and, if they are empty
        // too, ends as "offline_db_read" rather than "offline_db_missing".
        if (localDashboard != null) {
            cacheDashboard(normalized, localDashboard)
            return DashboardResult.Success(localDashboard, fromCache = true)
        }

        loadCached(normalized)?.let {
            return DashboardResult.Success(it, fromCache = true)
        }

        buildDashboardFromOfflineCache(normalized)?.let {
            return DashboardResult.Success(it, fromCache = true)
        }

        val cached = loadCached(normalized)
        return DashboardResult.Error(
            message = if (localDb.isReady(normalized)) "offline_db_read" else "offline_db_missing",
            cached = cached,
        )
    }

    /**
     * Unlike the dashboard, the report has no cached copy to fall back on; without a readable
     * snapshot the answer is always "offline_db_missing".
     */
    suspend fun fetchFinancialReport(designation: String, forceNetwork: Boolean = false): FinancialReportResult {
        val normalized = designation.trim()
        if (normalized.isEmpty()) return FinancialReportResult.Error("empty")
        if (isDemoMode()) {
            return FinancialReportResult.Success(DemoDataProvider.financialReport(), fromCache = false)
        }

        // Offline-first: the report is read only from the local snapshot.
        if (localDb.isReady(normalized)) {
            val localReport = localDb.fetchFinancialReport(normalized)
            if (localReport != null) {
                return FinancialReportResult.Success(localReport, fromCache = true)
            }
        }

        return FinancialReportResult.Error("offline_db_missing")
    }

    /**
     * Returns null for a blank search, so it only previews searches, and demo mode is not checked.
     * The snapshot reader receives the debts-only flag, while the module cache path does not take
     * it.
     */
    suspend fun previewModuleListLocal(
        designation: String,
        kind: ModuleDataKind,
        search: String,
        page: Int = 1,
    ): ModuleListResponse? {
        val normalized = designation.trim()
        val trimmedSearch = search.trim().takeIf { it.isNotEmpty() } ?: return null
        val debtsOnly = kind == ModuleDataKind.CLIENTS_DEBTS || kind == ModuleDataKind.SUPPLIERS_DEBTS
        return if (localDb.isReady(normalized)) {
            localDb.fetchModuleList(normalized, kind, page, trimmedSearch, debtsOnly)
        } else {
            loadModuleFromCache(normalized, kind, page, trimmedSearch)
        }
    }

    suspend fun fetchModuleList(
        designation: String,
        kind: ModuleDataKind,
        page: Int = 1,
        search: String? = null,
        forceNetwork: Boolean = false,
    ): ModuleListResult {
        // Order: demo data, then the snapshot, then the module cache. A search that the cache
        // cannot answer ends as "offline_db_missing" without further tries.
        val normalized = designation.trim()
        if (normalized.isEmpty()) return ModuleListResult.Error("empty")
        if (isDemoMode()) {
            return ModuleListResult.Success(
                DemoDataProvider.moduleList(kind, page, search),
                fromCache = false,
            )
        }

        val trimmedSearch = search?.trim()?.takeIf { it.isNotEmpty() }
        val debtsOnly = kind == ModuleDataKind.CLIENTS_DEBTS || kind == ModuleDataKind.SUPPLIERS_DEBTS
        // Offline-first: search and pagination are served by the local snapshot when present.
        if (localDb.isReady(normalized)) {
            // A null from the snapshot reader becomes an empty page marked as success, so the
            // cache is never consulted while a snapshot exists.
            val localResponse = localDb.fetchModuleList(normalized, kind, page, trimmedSearch, debtsOnly)
                ?: emptyModuleList(page)
            return ModuleListResult.Success(localResponse, fromCache = true)
        }

        loadModuleFromCache(normalized, kind, page, trimmedSearch)?.let {
            return ModuleListResult.Success(it, fromCache = true)
        }

        if (!trimmedSearch.isNullOrBlank()) {
            return ModuleListResult.Error("offline_db_missing")
        }

        // Only a blank search gets here. Every result below is "offline_db_missing" unless a
        // non-empty cached row gives a page.
        val cached = offlineDao.get(normalized, kind.name)
            ?: return ModuleListResult.Error("offline_db_missing")
        if (countCachedItems(cached) > 0) {
            return loadModuleFromCache(normalized, kind, page, null)?.let {
                ModuleListResult.Success(it, fromCache = true)
            } ?: ModuleListResult.Error("offline_db_missing")
        }
        return ModuleListResult.Error("offline_db_missing")
    }

    /**
     * Keeps the requested page number, with zero total and no items, so paging controls still show
     * a valid, empty state.
     */
    private fun emptyModuleList(page: Int) = ModuleListResponse(
        ok = true,
        page = page,
        limit = ListPagination.PAGE_SIZE,
        total = 0,
        items = emptyList(),
    )

    /**
     * Details come only from the snapshot, and demo mode is not checked. An id of zero or below is
     * rejected with the same "empty" code as a blank designation.
     */
    suspend fun fetchClientDetails(designation: String, clientId: Int): ClientDetailsResult {
        val normalized = designation.trim()
        if (normalized.isEmpty() || clientId <= 0) return ClientDetailsResult.Error("empty")
        return if (localDb.isReady(normalized)) {
            localDb.fetchClientDetails(normalized, clientId)?.let {
                ClientDetailsResult.Success(it)
            } ?: ClientDetailsResult.Error("offline_db_missing")
        } else {
            ClientDetailsResult.Error("offline_db_missing")
        }
    }

    suspend fun fetchSupplierDetails(designation: String, supplierId: Int): SupplierDetailsResult {
        val normalized = designation.trim()
        if (normalized.isEmpty() || supplierId <= 0) return SupplierDetailsResult.Error("empty")
        return if (localDb.isReady(normalized)) {
            localDb.fetchSupplierDetails(normalized, supplierId)?.let {
                SupplierDetailsResult.Success(it)
            } ?: SupplierDetailsResult.Error("offline_db_missing")
        } else {
            SupplierDetailsResult.Error("offline_db_missing")
        }
    }

    suspend fun fetchProductDetails(designation: String, productId: Int): ProductDetailsResult {
        val normalized = designation.trim()
        if (normalized.isEmpty() || productId <= 0) return ProductDetailsResult.Error("empty")
        // No isReady check comes first here; any null from the reader, with or without a snapshot,
        // is reported as "offline_only".
        return localDb.fetchProductDetails(normalized, productId)?.let {
            ProductDetailsResult.Success(it)
        } ?: ProductDetailsResult.Error("offline_only")
    }

    suspend fun fetchServiceDetails(designation: String, serviceId: Int): ServiceDetailsResult {
        val normalized = designation.trim()
        if (normalized.isEmpty() || serviceId <= 0) return ServiceDetailsResult.Error("empty")
        return localDb.fetchServiceDetails(normalized, serviceId)?.let {
            ServiceDetailsResult.Success(it)
        } ?: ServiceDetailsResult.Error("offline_only")
    }

    suspend fun fetchRepairDetails(designation: String, repairId: Int): RepairDetailsResult {
        val normalized = designation.trim()
        if (normalized.isEmpty() || repairId <= 0) return RepairDetailsResult.Error("empty")
        return localDb.fetchRepairDetails(normalized, repairId)?.let {
            RepairDetailsResult.Success(it)
        } ?: RepairDetailsResult.Error("offline_only")
    }

    suspend fun fetchPlanningDetails(designation: String, planningId: Int): PlanningDetailsResult {
        val normalized = designation.trim()
        if (normalized.isEmpty() || planningId <= 0) return PlanningDetailsResult.Error("empty")
        return localDb.fetchPlanningDetails(normalized, planningId)?.let {
            PlanningDetailsResult.Success(it)
        } ?: PlanningDetailsResult.Error("offline_only")
    }

    /**
     * A missing snapshot gives "offline_only", while a snapshot without that document gives
     * "not_found", so the two cases can be told apart.
     */
    suspend fun fetchSalesDocumentPreview(
        designation: String,
        kind: ModuleDataKind,
        documentId: Int,
    ): SalesDocumentPreviewResult {
        val normalized = designation.trim()
        if (normalized.isEmpty() || documentId <= 0) return SalesDocumentPreviewResult.Error("empty")
        if (isDemoMode()) {
            return SalesDocumentPreviewResult.Success(
                DemoDataProvider.salesPreview(kind, documentId),
            )
        }
        if (!localDb.isReady(normalized)) {
            return SalesDocumentPreviewResult.Error("offline_only")
        }
        return localDb.fetchSalesDocumentPreview(normalized, kind, documentId)?.let {
            SalesDocumentPreviewResult.Success(it)
        } ?: SalesDocumentPreviewResult.Error("not_found")
    }

    /**
     * Same checks as the sales preview, except that demo mode has no branch here.
     */
    suspend fun fetchPurchaseDocumentPreview(
        designation: String,
        kind: ModuleDataKind,
        documentId: Int,
    ): SalesDocumentPreviewResult {
        val normalized = designation.trim()
        if (normalized.isEmpty() || documentId <= 0) return SalesDocumentPreviewResult.Error("empty")
        if (!localDb.isReady(normalized)) return SalesDocumentPreviewResult.Error("offline_only")
        return localDb.fetchPurchaseDocumentPreview(normalized, kind, documentId)?.let {
            SalesDocumentPreviewResult.Success(it)
        } ?: SalesDocumentPreviewResult.Error("not_found")
    }

    suspend fun syncFromLan(designation: String, ip: String, port: String): OfflineSyncResult {
        val normalized = designation.trim()
        val host = ip.trim()
            .removePrefix("http://")
            .removePrefix("https://")
            .substringBefore("/")
        if (host.isBlank()) return OfflineSyncResult.Error("empty")
        // A blank port falls back to LanDefaults.PORT.
        val resolvedPort = port.trim().ifBlank { LanDefaults.PORT }

        return try {
            val request = Request.Builder()
                .url("http://$host:$resolvedPort/api/sync-data")
                .get()
                .build()
            // A non-2xx status returns "network" from inside use, so the response is still closed.
            val body = lanClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return OfflineSyncResult.Error("network")
                response.body?.string()
            }
            // A null body becomes an empty string, which JSONObject rejects; that exception ends
            // as "server".
            val json = JSONObject(body.orEmpty())
            if (!json.optBoolean("success", false)) {
                return OfflineSyncResult.Error("server")
            }
            val data = json.optJSONObject("data") ?: return OfflineSyncResult.Error("server")
            val now = System.currentTimeMillis()
            var cached = 0

            // Each key present counts as one module even when its array is empty, so cached ranges
            // from 0 to 3. A value that is not an array throws and gives "server" after the
            // earlier kinds have already been written.
            if (data.has("clients")) {
                cacheLanClients(normalized, data.getJSONArray("clients"), now)
                cached++
            }
            if (data.has("products")) {
                cacheLanProducts(normalized, data.getJSONArray("products"), now)
                cached++
            }
            if (data.has("plannings")) {
                cacheLanPlannings(normalized, data.getJSONArray("plannings"), now)
                cached++
            }

            // The LAN answer carries no cloud time, so the upsert stores null for lastCloudSync in
            // this designation's row.
            syncMetaDao.upsert(
                SyncMetaEntity(
                    designation = normalized,
                    lastCloudSync = null,
                    lastLocalSyncAt = now,
                    moduleCount = cached,
                ),
            )
            OfflineSyncResult.Success(null, cached)
        } catch (_: IOException) {
            OfflineSyncResult.Error("network")
        } catch (_: Exception) {
            OfflineSyncResult.Error("server")
        }
    }

    suspend fun getSyncMeta(designation: String): SyncMetaEntity? =
        syncMetaDao.get(designation.trim())

    /**
     * Only a 2xx answer counts as reachable. A malformed URL, a timeout or any other exception
     * gives false.
     */
    suspend fun pingLan(ip: String, port: String): Boolean {
        val host = ip.trim()
            .removePrefix("http://")
            .removePrefix("https://")
            .substringBefore("/")
        if (host.isBlank()) return false
        val resolvedPort = port.trim().ifBlank { LanDefaults.PORT }
        val url = "http://$host:$resolvedPort/api/ping"
        return runCatching {
            val request = Request.Builder().url(url).get().build()
            pingClient.newCall(request).execute().use { it.isSuccessful }
        }.getOrDefault(false)
    }

    suspend fun saveLanguage(language: String) {
        prefs.saveLanguage(language)
    }

    /**
     * Only the language and IP are saved here; the LAN port is not.
     */
    suspend fun saveSettings(language: String, lanIp: String) {
        prefs.saveLanguage(language)
        prefs.saveLanIp(lanIp)
    }

    /** Waits for a running full cloud sync, which would otherwise write the shop back afterwards. */
    suspend fun logout() = cloudSyncMutex.withLock {
        // The designation is read before clearSession, since it is needed afterwards to find the
        // snapshot file.
        val designation = prefs.getDesignation()
        if (!designation.isNullOrBlank()) {
            // Only the snapshot of the stored designation is deleted; the tables below are cleared
            // for every designation.
            snapshotStore.deleteSnapshot(designation)
        }
        // The session is cleared before the caches, which cacheDashboard relies on.
        prefs.clearSession()
        prefs.clearSnapshotMeta()
        dashboardDao.clearAll()
        offlineDao.clearAll()
        syncMetaDao.clearAll()
    }

    /**
     * Caches nothing for a designation that is no longer stored, as after a logout. The check and
     * the write share one transaction, so a logout's clearing of the tables, which follows its
     * clearing of the session, comes either before the check or after the write.
     */
    private suspend fun cacheDashboard(designation: String, response: DashboardResponse) = db.withTransaction {
        // The stored designation is compared exactly as passed, so a caller's untrimmed value
        // would never match and nothing would be cached.
        if (prefs.getDesignation() != designation) return@withTransaction
        dashboardDao.upsert(
            DashboardCacheEntity(
                designation = designation,
                payloadJson = gson.toJson(response),
                syncedAt = System.currentTimeMillis(),
            ),
        )
    }

    /**
     * A missing row and JSON that Gson cannot parse both give null, so callers cannot tell the two
     * apart.
     */
    suspend fun loadCached(designation: String): DashboardResponse? {
        val entity = dashboardDao.getByDesignation(designation) ?: return null
        return runCatching {
            gson.fromJson(entity.payloadJson, DashboardResponse::class.java)
        }.getOrNull()
    }

    /**
     * A response without items leaves the cache untouched instead of storing an empty list.
     */
    private suspend fun cacheModuleList(
        designation: String,
        kind: ModuleDataKind,
        response: ModuleListResponse,
    ) {
        val items = response.items ?: return
        offlineDao.upsert(
            OfflineModuleCacheEntity(
                designation = designation,
                moduleKind = kind.name,
                payloadJson = gson.toJson(items),
                total = response.total,
                syncedAt = System.currentTimeMillis(),
            ),
        )
    }

    /**
     * Returns 0 both for JSON that cannot be parsed and for a stored literal null, so such rows
     * count as empty.
     */
    private suspend fun countCachedItems(entity: OfflineModuleCacheEntity): Int {
        val type = object : TypeToken<List<ModuleListItem>>() {}.type
        return runCatching {
            gson.fromJson<List<*>>(entity.payloadJson, type)?.size ?: 0
        }.getOrDefault(0)
    }

    /**
     * Returns null when no row exists, when the JSON cannot be parsed, or when a page past the
     * first is asked of a partial or filtered set. A search filters in memory over text fields;
     * the products and sales document kinds also match on the numeric id written as text.
     */
    private suspend fun loadModuleFromCache(
        designation: String,
        kind: ModuleDataKind,
        page: Int,
        search: String?,
    ): ModuleListResponse? {
        val entity = offlineDao.get(designation, kind.name) ?: return null
        val type = object : TypeToken<List<ModuleListItem>>() {}.type
        var items = runCatching {
            gson.fromJson<List<ModuleListItem>>(entity.payloadJson, type)
        }.getOrNull() ?: return null

        if (!search.isNullOrBlank()) {
            items = items.filter { item ->
                val fields = buildList {
                    add(item.name)
                    add(item.code)
                    add(item.phone)
                    add(item.barcode)
                    add(item.invoiceNumber)
                    add(item.clientName)
                    add(item.subtitle)
                    add(item.status)
                    if (kind == ModuleDataKind.PRODUCTS) {
                        add(item.ean)
                        add(item.shelf)
                        // Ids of zero or below are left out, so a search for "0" cannot match
                        // items that have no real id.
                        if (item.id > 0) add(item.id.toString())
                    }
                    if (kind in SALES_DOCUMENT_KINDS) {
                        add(item.invoiceNumber)
                        if (item.id > 0) add(item.id.toString())
                    }
                }
                SmartSearch.matchesAnyField(fields, search)
            }
        }

        val limit = ListPagination.PAGE_SIZE
        // Example: a row storing total 250 with 50 cached items and no search gives total 250, but
        // hasFullDataset is false, so page 1 shows the first limit items and page 2 returns null.
        // With all 250 cached, page 3 skips 2 × limit items.
        val total = if (search.isNullOrBlank() && entity.total > 0) entity.total else items.size
        // A partial cache (or a filtered result) only serves the first page.
        val hasFullDataset = search.isNullOrBlank() && items.size >= total
        if (!hasFullDataset && page > 1) return null
        val offset = (page - 1) * limit
        val slice = if (hasFullDataset) {
            items.drop(offset).take(limit)
        } else {
            items.take(limit)
        }
        return ModuleListResponse(
            ok = true,
            page = page,
            limit = limit,
            total = if (search.isNullOrBlank()) total else items.size,
            items = slice,
        )
    }

    /**
     * Each field is read from its French key first and falls back to the English one, then to a
     * default. The kind is stored under the literal "CLIENTS", the key
     * buildDashboardFromOfflineCache reads back; fetchModuleList finds it only where that literal
     * equals the kind's name.
     */
    private suspend fun cacheLanClients(designation: String, array: JSONArray, syncedAt: Long) {
        val items = mutableListOf<ModuleListItem>()
        for (i in 0 until array.length()) {
            val row = array.getJSONObject(i)
            items += ModuleListItem(
                id = row.optInt("id"),
                code = row.optString("code_client", row.optString("code", "")),
                name = row.optString("nom_complet", row.optString("name", "")),
                phone = row.optString("telephone", ""),
                city = row.optString("ville", ""),
                balance = row.optDouble("solde", 0.0),
                balanceType = row.optString("type_solde", "positif"),
                status = row.optString("statut", "actif"),
            )
        }
        // The total is the list size, so loadModuleFromCache treats this LAN list as complete and
        // pages through all of it.
        offlineDao.upsert(
            OfflineModuleCacheEntity(
                designation = designation,
                moduleKind = "CLIENTS",
                payloadJson = gson.toJson(items),
                total = items.size,
                syncedAt = syncedAt,
            ),
        )
    }

    private suspend fun cacheLanProducts(designation: String, array: JSONArray, syncedAt: Long) {
        val items = mutableListOf<ModuleListItem>()
        for (i in 0 until array.length()) {
            val row = array.getJSONObject(i)
            items += ModuleListItem(
                id = row.optInt("id"),
                barcode = row.optString("code_bar", ""),
                name = row.optString("designation", row.optString("name", "")),
                price = row.optDouble("retail_price", row.optDouble("price", 0.0)),
                stock = row.optDouble("stock", 0.0),
                shelf = row.optString("shelf", ""),
            )
        }
        offlineDao.upsert(
            OfflineModuleCacheEntity(
                designation = designation,
                moduleKind = "PRODUCTS",
                payloadJson = gson.toJson(items),
                total = items.size,
                syncedAt = syncedAt,
            ),
        )
    }

    private suspend fun cacheLanPlannings(designation: String, array: JSONArray, syncedAt: Long) {
        val items = mutableListOf<ModuleListItem>()
        for (i in 0 until array.length()) {
            val row = array.getJSONObject(i)
            items += ModuleListItem(
                id = row.optInt("id"),
                name = row.optString("clientName", ""),
                subtitle = row.optString("serviceType", ""),
                status = row.optString("status", ""),
                date = "${row.optString("scheduledDate", "")} ${row.optString("scheduledTime", "")}".trim(),
                total = row.optDouble("paymentAmount", row.optDouble("revenue", 0.0)),
            )
        }
        offlineDao.upsert(
            OfflineModuleCacheEntity(
                designation = designation,
                moduleKind = "PLANNINGS",
                payloadJson = gson.toJson(items),
                total = items.size,
                syncedAt = syncedAt,
            ),
        )
    }

    /**
     * Returns null, so callers can report their own error code, when no LAN IP is saved, the ping
     * fails, or syncFromLan fails or caches no module. On success the dashboard is rebuilt from
     * the fresh module cache.
     */
    private suspend fun tryLanFallbackSync(designation: String): OfflineSyncResult? {
        // first() takes the current saved value and stops listening.
        val ip = lanIpFlow.first()
        val port = lanPortFlow.first()
        if (ip.isBlank()) return null
        if (!pingLan(ip, port)) return null
        val lanResult = syncFromLan(designation, ip, port)
        if (lanResult is OfflineSyncResult.Success && lanResult.moduleCount > 0) {
            buildDashboardFromOfflineCache(designation)?.let { cacheDashboard(designation, it) }
            return lanResult
        }
        return null
    }

    /**
     * Needs a cached CLIENTS row and gives null without one. Debts are clients with a negative
     * balance or the type "negatif", summed as absolute values: balances −30 and 20, both
     * "negatif", plus 50 "positif" give 50. The other money figures are zero and the chart lists
     * are empty.
     */
    private suspend fun buildDashboardFromOfflineCache(designation: String): DashboardResponse? {
        val clientsEntity = offlineDao.get(designation, "CLIENTS") ?: return null
        val type = object : TypeToken<List<ModuleListItem>>() {}.type
        val clients = runCatching {
            gson.fromJson<List<ModuleListItem>>(clientsEntity.payloadJson, type) ?: emptyList()
        }.getOrDefault(emptyList())
        val debts = clients.filter { (it.balance ?: 0.0) < 0 || it.balanceType == "negatif" }
        val totalDebts = debts.sumOf { kotlin.math.abs(it.balance ?: 0.0) }

        // The counts come from the stored totals, not from the parsed list sizes; a missing
        // SUPPLIERS row counts as 0.
        val clientsCount = clientsEntity.total
        val suppliersCount = offlineDao.get(designation, "SUPPLIERS")?.total ?: 0
        val stats = DashboardStats(clientsCount, suppliersCount, totalDebts, 0.0, 0.0, 0.0, 0.0, 0.0)

        return DashboardResponse(
            true,
            null,
            designation,
            null,
            syncMetaDao.get(designation)?.lastCloudSync,
            stats,
            emptyList<SalesRatePoint>(),
            emptyList<ProductSalesPoint>(),
        )
    }
}

/**
 * Kinds whose cached items also match a search on invoice number and id in loadModuleFromCache.
 */
internal val SALES_DOCUMENT_KINDS = setOf(
    ModuleDataKind.SALES,
    ModuleDataKind.SALES_INVOICES,
    ModuleDataKind.DELIVERY_NOTES,
    ModuleDataKind.PROFORMAS,
)
