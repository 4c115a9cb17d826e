package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

// ── Activate ─────────────────────────────────────────────────────────────────

data class DesignationInfo(
    val requested: String?,
    val found: Boolean?,
    val matches: Boolean?,
    @SerializedName("registered_as")
    val registeredAs: String?,
    @SerializedName("client_name")
    val clientName: String?
)
