/*
 * Defines a serializable record for one day, holding its date, schedule flag, optional times,
 * break, leave and notes, and worked minutes.
 */
package ro.priralio.pontaj.data

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from decoded input, while date, dow and isSchedDay must
 * always be present.
 */
@Serializable
data class DayDto(
    val date: String,
    val dow: Int,
    val isSchedDay: Boolean,
    val normMinutes: Int? = null,
    val startTime: String? = null,
    val endTime: String? = null,
    val breakMinutes: Int = 0,
    val leaveCode: String? = null,
    val notes: String? = null,
    val workedMinutes: Int = 0,
    val workedText: String = ""
)
