/*
 * Serializable success flag with an optional error text that defaults to null.
 */
package ro.priralio.pontaj.data

import kotlinx.serialization.Serializable

@Serializable
data class GenericResponse(
    val ok: Boolean,
    val error: String? = null
)
