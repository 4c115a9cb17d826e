/*
 * Wraps a service's basic fields, read from the JSON key base_info.
 */
package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

data class ServiceDetailsData(
    @SerializedName("base_info") val baseInfo: ServiceBaseInfo? = null
)
