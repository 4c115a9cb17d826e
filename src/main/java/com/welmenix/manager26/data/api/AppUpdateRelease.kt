package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

/** Version d'application publiée pour le téléphone (manager26) */
data class AppUpdateRelease(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("version") val version: String = "",
    @SerializedName("version_code") val versionCode: Int = 0,
    @SerializedName("download_url") val downloadUrl: String = "",
    @SerializedName("changelog") val changelog: String? = null,
    @SerializedName("file_size") val fileSize: Long = 0,
    @SerializedName("checksum") val checksum: String? = null,
    @SerializedName("force_update") val forceUpdate: Boolean = true,
)
