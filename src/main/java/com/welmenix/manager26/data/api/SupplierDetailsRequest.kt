/*
 * Request body pairing db_designation with supplier_id; neither field has a default.
 */
package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

data class SupplierDetailsRequest(
    @SerializedName("db_designation") val dbDesignation: String,
    @SerializedName("supplier_id") val supplierId: Int
)
