/*
 * Serializable email and password pair; both fields are required, with no defaults.
 */
package ro.priralio.pontaj.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String,
    val password: String
)
