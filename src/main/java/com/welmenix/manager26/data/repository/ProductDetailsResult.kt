/*
 * Outcome type with two cases: Success carries ProductDetailsData, Error carries a message string;
 * callers branch on these with when.
 */
package com.welmenix.manager26.data.repository

import com.welmenix.manager26.data.api.ProductDetailsData

sealed class ProductDetailsResult {
    data class Success(val data: ProductDetailsData) : ProductDetailsResult()
    data class Error(val message: String) : ProductDetailsResult()
}
