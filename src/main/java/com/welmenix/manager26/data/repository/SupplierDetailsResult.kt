/*
 * Outcome type with two cases: Success carries SupplierDetailsData, Error carries a message
 * string; callers branch on these with when.
 */
package com.welmenix.manager26.data.repository

import com.welmenix.manager26.data.api.SupplierDetailsData

sealed class SupplierDetailsResult {
    data class Success(val data: SupplierDetailsData) : SupplierDetailsResult()
    data class Error(val message: String) : SupplierDetailsResult()
}
