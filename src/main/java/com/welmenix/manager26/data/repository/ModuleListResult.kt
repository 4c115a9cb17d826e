/*
 * Module list outcome with the same shape as the financial report result, with fromCache
 * defaulting to false.
 */
package com.welmenix.manager26.data.repository

import com.welmenix.manager26.data.api.ModuleListResponse

sealed class ModuleListResult {
    data class Success(
        val data: ModuleListResponse,
        val fromCache: Boolean = false,
    ) : ModuleListResult()

    data class Error(
        val message: String,
    ) : ModuleListResult()
}
