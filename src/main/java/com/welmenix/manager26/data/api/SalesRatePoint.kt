/*
 * Pairs a text label with an integer sales count for one point.
 */
package com.welmenix.manager26.data.api

data class SalesRatePoint(
    val label: String,
    val sales: Int
)
