/*
 * Serializable user record whose admin, reporter and password-change flags default to false when
 * omitted.
 */
package ro.priralio.pontaj.data

import kotlinx.serialization.Serializable

@Serializable
data class UserDto(
    val id: Int,
    val email: String,
    val fullName: String,
    val isAdmin: Boolean = false,
    val isReporter: Boolean = false,
    val mustChangePassword: Boolean = false
)
