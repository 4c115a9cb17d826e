/*
 * Holds a client's name, phone, address and identifier fields, every one nullable.
 */
package com.welmenix.manager26.data.api

data class PlanningClientInfo(
    val name: String? = null,
    val phone: String? = null,
    val address: String? = null,
    val rc: String? = null,
    val nif: String? = null,
    val nis: String? = null,
    val ai: String? = null
)
