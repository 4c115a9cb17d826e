/*
 * Outcome type with two cases: Success carries RepairDetailsData, Error carries a message string;
 * callers branch on these with when.
 */
package com.welmenix.manager26.data.repository

import com.welmenix.manager26.data.api.RepairDetailsData

sealed class RepairDetailsResult {
    data class Success(val data: RepairDetailsData) : RepairDetailsResult()
    data class Error(val message: String) : RepairDetailsResult()
}
