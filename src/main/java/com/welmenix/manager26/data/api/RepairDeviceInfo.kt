/*
 * Describes the repaired device down to IMEI and serial; every field may be null.
 */
package com.welmenix.manager26.data.api

data class RepairDeviceInfo(
    val device: String? = null,
    val brand: String? = null,
    val model: String? = null,
    val color: String? = null,
    val imei: String? = null,
    val serial: String? = null
)
