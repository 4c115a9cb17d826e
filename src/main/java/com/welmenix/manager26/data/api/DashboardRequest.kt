package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

/**
 * Requête envoyée à la page Dashboard.
 */
data class DashboardRequest(
    @SerializedName("db_designation") val dbDesignation: String
)
