/*
 * Name and phone of the client behind a repair; either may be null.
 */
package com.welmenix.manager26.data.api

data class RepairClientInfo(
    val name: String? = null,
    val phone: String? = null
)
