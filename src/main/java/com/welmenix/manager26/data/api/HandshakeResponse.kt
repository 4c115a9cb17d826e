/*
 * Handshake reply with a success flag and a nullable DesignationInfo.
 */
package com.welmenix.manager26.data.api

data class HandshakeResponse(
    val ok: Boolean,
    val designation: DesignationInfo?
)
