/*
 * Holds one page of module list items, with a success flag, an optional message and paging counts.
 */
package com.welmenix.manager26.data.api

data class ModuleListResponse(
    val ok: Boolean,
    val message: String? = null,
    val module: String? = null,
    val page: Int = 1,
    val limit: Int = 10,
    val total: Int = 0,
    val items: List<ModuleListItem>? = null
)
