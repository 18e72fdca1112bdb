/*
 * Carries one user's data for a date: an action string plus optional times, break minutes, leave
 * code, notes and reason.
 */
package ro.priralio.pontaj.data

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be omitted.
 */
@Serializable
data class SaveDayRequest(
    val userId: Int,
    val date: String,

    val action: String,

    val startTime: String? = null,
    val endTime: String? = null,
    val breakMinutes: Int = 0,

    val leaveCode: String? = null,

    val notes: String? = null,

    val reason: String? = null
)
