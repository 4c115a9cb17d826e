/*
 * Login outcome: a singleton Success that carries nothing, or an error message.
 */
package com.welmenix.manager26.data.repository

sealed class LoginResult {
    data object Success : LoginResult()

    data class Error(val message: String) : LoginResult()
}
