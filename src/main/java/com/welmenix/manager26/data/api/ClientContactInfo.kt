/*
 * Holds a client's phone, email and address fields read from JSON; any absent field stays null.
 */
package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

data class ClientContactInfo(
    val phone: String? = null,
    @SerializedName("phone2") val phone2: String? = null,
    val email: String? = null,
    @SerializedName("professionalEmail") val professionalEmail: String? = null,
    val address: String? = null
)
