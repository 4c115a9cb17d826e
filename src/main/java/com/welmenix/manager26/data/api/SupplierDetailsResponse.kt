/*
 * Wraps a supplier-details reply with an ok flag, optional message and detail.
 */
package com.welmenix.manager26.data.api

data class SupplierDetailsResponse(
    val ok: Boolean,
    val message: String? = null,
    val detail: SupplierDetailsData? = null
)
