/*
 * Holds one planning service entry that Gson reads from JSON; every field is optional and stays
 * null when its key is missing.
 */
package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

data class PlanningServiceInfo(
    @SerializedName("serviceType")
    val serviceType: String? = null,
    @SerializedName("serviceDescription")
    val serviceDescription: String? = null,
    val notes: String? = null,
    val priority: String? = null
)
