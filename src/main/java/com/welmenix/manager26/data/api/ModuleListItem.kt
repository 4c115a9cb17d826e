package com.welmenix.manager26.data.api

import com.google.gson.annotations.SerializedName

/** Flexible list item (fields vary by module). */
data class ModuleListItem(
    val id: Int = 0,

    val code: String? = null, val name: String? = null, val subtitle: String? = null,
    val phone: String? = null, @SerializedName("phone2") val phone2: String? = null,
    val email: String? = null, @SerializedName("professionalEmail") val professionalEmail: String? = null,
    val address: String? = null, @SerializedName("firstName") val firstName: String? = null,
    @SerializedName("lastName") val lastName: String? = null, val activity: String? = null,
    val representative: String? = null, val city: String? = null,
    val nif: String? = null, val nis: String? = null, val ai: String? = null,
    val balance: Double? = null, @SerializedName("balanceType") val balanceType: String? = null,
    @SerializedName("totalPaid") val totalPaid: Double? = null, @SerializedName("totalDue") val totalDue: Double? = null,

    // sales
    @SerializedName("montantTotal") val montantTotal: Double? = null, val status: String? = null,

    // products
    val barcode: String? = null, val ean: String? = null,
    val price: Double? = null, @SerializedName("purchasePrice") val purchasePrice: Double? = null,
    @SerializedName("wholesalePrice") val wholesalePrice: Double? = null,
    @SerializedName("semiWholesalePrice") val semiWholesalePrice: Double? = null,
    @SerializedName("taxPercent") val taxPercent: Double? = null,

    // stock
    val stock: Double? = null, val shelf: String? = null,
    val color: String? = null, val size: String? = null,
    @SerializedName("alertQuantity") val alertQuantity: Double? = null,

    // expiry
    @SerializedName("expiryDate") val expiryDate: String? = null,
    @SerializedName("batchNumber") val batchNumber: String? = null,

    // categories/brands
    @SerializedName("categoryName") val categoryName: String? = null,
    @SerializedName("brandName") val brandName: String? = null,

    // purchases
    @SerializedName("supplierName") val supplierName: String? = null,
    @SerializedName("invoiceNumber") val invoiceNumber: String? = null,

    @SerializedName("clientName") val clientName: String? = null, val date: String? = null,
    val total: Double? = null
)
