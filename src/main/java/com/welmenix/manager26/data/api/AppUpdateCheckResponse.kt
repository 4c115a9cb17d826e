/*
 * Reply to an update check, read by Gson from snake_case JSON keys; latest is null when no release
 * is sent.
 */
package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

data class AppUpdateCheckResponse(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("update_required") val updateRequired: Boolean = false,
    @SerializedName("force_update") val forceUpdate: Boolean = false,
    @SerializedName("latest") val latest: AppUpdateRelease? = null,
)
