/*
 * Holds a planning's scheduled date and time, deadline and status as plain strings, all nullable.
 */
package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

data class PlanningScheduleInfo(
    @SerializedName("scheduledDate") val scheduledDate: String? = null,
    @SerializedName("scheduledTime") val scheduledTime: String? = null,
    val deadline: String? = null,
    val status: String? = null
)
