/*
 * Supplier contact fields, each nullable and null when absent.
 */
package com.welmenix.manager26.data.api

data class SupplierContactInfo(
    val phone: String? = null,
    val email: String? = null,
    val address: String? = null
)
