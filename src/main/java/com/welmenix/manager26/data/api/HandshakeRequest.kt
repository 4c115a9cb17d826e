/*
 * Handshake request body; app and version have fixed defaults, so callers usually pass only
 * dbDesignation.
 */
package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

data class HandshakeRequest(
    @SerializedName("db_designation") val dbDesignation: String,
    val app: String = "welmenix-26-manager-native",
    val version: String = "1.2.0"
)
