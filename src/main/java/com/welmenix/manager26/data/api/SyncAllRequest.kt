/*
 * Request body that Gson writes with the designation under key db_designation.
 */
package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

data class SyncAllRequest(
    @SerializedName("db_designation")
    val dbDesignation: String
)
