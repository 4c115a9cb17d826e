/*
 * Sealed outcome of a planning-details load: the fetched data or an error message.
 */
package com.welmenix.manager26.data.repository

import com.welmenix.manager26.data.api.PlanningDetailsData

sealed class PlanningDetailsResult {
    data class Success(val data: PlanningDetailsData) : PlanningDetailsResult()
    data class Error(val message: String) : PlanningDetailsResult()
}
