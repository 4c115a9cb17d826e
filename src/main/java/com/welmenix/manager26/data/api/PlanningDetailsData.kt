/*
 * Groups the four sections of a planning's details, with SerializedName mapping each snake_case
 * JSON key, such as client_info, onto a camelCase property.
 */
package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

data class PlanningDetailsData(
    @SerializedName("client_info") val clientInfo: PlanningClientInfo? = null,
    @SerializedName("service_info") val serviceInfo: PlanningServiceInfo? = null,
    @SerializedName("schedule_info") val scheduleInfo: PlanningScheduleInfo? = null,
    @SerializedName("payment_info") val paymentInfo: PlanningPaymentInfo? = null
)
