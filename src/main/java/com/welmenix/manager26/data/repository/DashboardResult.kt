/*
 * Dashboard load outcome: Success flags data served from cache, and Error can still carry cached
 * data, null when there is none.
 */
package com.welmenix.manager26.data.repository

import com.welmenix.manager26.data.api.DashboardResponse

sealed class DashboardResult {
    data class Success(
        val data: DashboardResponse,
        val fromCache: Boolean,
    ) : DashboardResult()

    data class Error(
        val message: String,
        val cached: DashboardResponse? = null,
    ) : DashboardResult()
}
