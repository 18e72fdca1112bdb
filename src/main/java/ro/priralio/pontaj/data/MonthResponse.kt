package ro.priralio.pontaj.data

import kotlinx.serialization.Serializable

/**
 * The month of the target user: every day and the leave codes that a day may take.
 */
@Serializable
data class MonthResponse(
    val target: UserDto,
    val days: List<DayDto>,
    val leaveCodes: List<LeaveCodeDto>
)
