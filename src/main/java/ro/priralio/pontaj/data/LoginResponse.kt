package ro.priralio.pontaj.data

import kotlinx.serialization.Serializable

/**
 * A refused login carries only ok = false and the server's error.
 */
@Serializable
data class LoginResponse(
    val ok: Boolean,
    val token: String? = null,
    val user: UserDto? = null,
    val error: String? = null
)
