/*
 * Describes one payment-history entry whose fields may all be absent.
 */
package com.welmenix.manager26.data.api

data class ClientPaymentHistoryItem(
    val date: String? = null,
    val amount: Double? = null,
    val reference: String? = null,
    val method: String? = null,
    val status: String? = null,
    val total: Double? = null,
    val paid: Double? = null
) {
    /**
     * Tries amount, then paid, then total: amount null and paid 50.0 gives 50.0; all null gives
     * 0.0.
     */
    fun displayAmount(): Double = amount ?: paid ?: total ?: 0.0
}
