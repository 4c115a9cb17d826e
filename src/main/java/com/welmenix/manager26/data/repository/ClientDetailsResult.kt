/*
 * Sealed outcome of a client-details load: either the fetched data or an error message.
 */
package com.welmenix.manager26.data.repository

import com.welmenix.manager26.data.api.ClientDetailsData

sealed class ClientDetailsResult {
    data class Success(val data: ClientDetailsData) : ClientDetailsResult()
    data class Error(val message: String) : ClientDetailsResult()
}
