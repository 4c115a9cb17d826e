/*
 * Gson reply to an installation report; ok defaults to false.
 */
package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

data class AppUpdateInstalledResponse(
    @SerializedName("ok") val ok: Boolean = false,
)
