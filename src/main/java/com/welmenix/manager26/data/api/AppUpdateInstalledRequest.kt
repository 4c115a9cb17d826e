/*
 * Request body reporting an installed update by its id and version code; designation may stay
 * null.
 */
package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

data class AppUpdateInstalledRequest(
    @SerializedName("update_id") val updateId: Int,
    @SerializedName("version_code") val versionCode: Int,
    @SerializedName("designation") val designation: String? = null,
)
