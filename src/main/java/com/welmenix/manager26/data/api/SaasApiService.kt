/*
 * Declares the Retrofit calls made to the server's mobile API, from the handshake and app-update
 * checks to reports, detail lookups, a full sync and per-module lists. Each is a suspend function,
 * so callers must run it from a coroutine; the base URL and body conversion come from the Retrofit
 * instance that builds this interface.
 */
package com.welmenix.manager26.data.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface SaasApiService {

    @POST("api/mobile/handshake")
    suspend fun handshake(@Body body: HandshakeRequest): HandshakeResponse

    /**
     * Version details travel as query parameters rather than a body; appTarget defaults to
     * manager_android, and Retrofit leaves a null designation out of the URL.
     */
    @GET("api/mobile/app-update/check")
    suspend fun checkAppUpdate(
        @Query("app_target") appTarget: String = "manager_android",
        @Query("version_code") versionCode: Int,
        @Query("version_name") versionName: String,
        @Query("designation") designation: String? = null,
    ): AppUpdateCheckResponse

    @POST("api/mobile/app-update/installed")
    suspend fun reportAppUpdateInstalled(@Body body: AppUpdateInstalledRequest): AppUpdateInstalledResponse

    @POST("api/mobile/dashboard")
    suspend fun dashboard(@Body body: DashboardRequest): DashboardResponse

    @POST("api/mobile/financial-report")
    suspend fun financialReport(@Body body: FinancialReportRequest): FinancialReportResponse

    @POST("api/mobile/client-details")
    suspend fun clientDetails(@Body body: ClientDetailsRequest): ClientDetailsResponse

    @POST("api/mobile/supplier-details")
    suspend fun supplierDetails(@Body body: SupplierDetailsRequest): SupplierDetailsResponse

    @POST("api/mobile/sync-all")
    suspend fun syncAll(@Body body: SyncAllRequest): SyncAllResponse

    // Module APIs
    @POST("api/mobile/clients")
    suspend fun clients(@Body body: ModuleListRequest): ModuleListResponse

    /**
     * Every module list call, this one included, takes a ModuleListRequest and returns a
     * ModuleListResponse; only the path tells the server which module to list.
     */
    @POST("api/mobile/suppliers")
    suspend fun suppliers(@Body body: ModuleListRequest): ModuleListResponse

    @POST("api/mobile/services")
    suspend fun services(@Body body: ModuleListRequest): ModuleListResponse

    @POST("api/mobile/sales")
    suspend fun sales(@Body body: ModuleListRequest): ModuleListResponse

    @POST("api/mobile/plannings")
    suspend fun plannings(@Body body: ModuleListRequest): ModuleListResponse

    @POST("api/mobile/products")
    suspend fun products(@Body body: ModuleListRequest): ModuleListResponse

    @POST("api/mobile/maintenance-repairs")
    suspend fun maintenanceRepairs(@Body body: ModuleListRequest): ModuleListResponse
}
