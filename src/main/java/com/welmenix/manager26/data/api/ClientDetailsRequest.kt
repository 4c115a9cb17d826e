package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

/**
 * Requête des détails d'un client.
 */
data class ClientDetailsRequest(
    @SerializedName("db_designation") val dbDesignation: String,
    @SerializedName("client_id") val clientId: Int
)
