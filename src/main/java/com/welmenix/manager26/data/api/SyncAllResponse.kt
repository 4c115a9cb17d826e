/*
 * Full-sync reply: ok flag, optional message, designation, last_sync string, and per-module lists
 * keyed by string.
 */
package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

data class SyncAllResponse(
    val ok: Boolean,
    val message: String? = null,
    val designation: String? = null,
    @SerializedName("last_sync")
    val lastSync: String? = null,
    val modules: Map<String, ModuleListResponse>? = null
)
