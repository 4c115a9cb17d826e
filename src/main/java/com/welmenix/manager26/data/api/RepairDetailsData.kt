/*
 * Bundles the client, device and job details of one repair, read from the snake_case keys
 * client_info, device_info and repair_info.
 */
package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

data class RepairDetailsData(
    @SerializedName("client_info") val clientInfo: RepairClientInfo? = null,
    @SerializedName("device_info") val deviceInfo: RepairDeviceInfo? = null,
    @SerializedName("repair_info") val repairInfo: RepairJobInfo? = null
)
