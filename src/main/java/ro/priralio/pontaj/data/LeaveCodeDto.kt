package ro.priralio.pontaj.data

import kotlinx.serialization.Serializable

// --- Leave codes ---

@Serializable
data class LeaveCodeDto(
    val code: String,
    val labelRo: String,
    val paid: Boolean
)
