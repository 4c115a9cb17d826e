/*
 * Basic service fields read via Gson; each has a default, id 0, others null.
 */
package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

data class ServiceBaseInfo(
    val id: Int = 0,
    val name: String? = null,
    val description: String? = null,
    @SerializedName("categoryName") val categoryName: String? = null,
    val price: Double? = null
)
