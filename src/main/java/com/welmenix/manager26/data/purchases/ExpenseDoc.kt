package com.welmenix.manager26.data.purchases

/**
 * Projection metier d'une depense.
 */
data class ExpenseDoc(
    val expenseNumber: String,
    val category: String,
    val description: String,
    val amount: Double,
    val date: String,
    val paymentMethod: String,
    val note: String,
)
