/*
 * Serializable record pairing a code with its labelRo text and paid flag; all three fields are
 * required.
 */
package ro.priralio.pontaj.data

import kotlinx.serialization.Serializable

@Serializable
data class LeaveCodeDto(
    val code: String,
    val labelRo: String,
    val paid: Boolean
)
