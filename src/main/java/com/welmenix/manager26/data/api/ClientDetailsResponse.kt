/*
 * Wraps a client-details reply: a status flag, optional message and optional details.
 */
package com.welmenix.manager26.data.api

data class ClientDetailsResponse(
    val ok: Boolean,
    val message: String? = null,
    val detail: ClientDetailsData? = null
)
