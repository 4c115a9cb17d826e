/*
 * Request body for a paged module list, defaulting to page 1 with 10 items and no search or mode.
 */
package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

data class ModuleListRequest(
    @SerializedName("db_designation") val dbDesignation: String,
    val page: Int = 1,
    val limit: Int = 10,
    val search: String? = null,
    val mode: String? = null
)
