/*
 * Outcome type with two cases: Success carries ServiceDetailsData, Error carries a message string;
 * callers branch on these with when.
 */
package com.welmenix.manager26.data.repository

import com.welmenix.manager26.data.api.ServiceDetailsData

sealed class ServiceDetailsResult {
    data class Success(val data: ServiceDetailsData) : ServiceDetailsResult()
    data class Error(val message: String) : ServiceDetailsResult()
}
