package ro.priralio.pontaj.ui

import ro.priralio.pontaj.data.MonthResponse
import ro.priralio.pontaj.data.UserDto

/**
 * The single UI state object the screens render from.
 *
 * `user` and `month` stay null until they have been loaded; `message` carries
 * an optional message to show.
 */
data class AppState(
    val screen: Screen = Screen.Loading,
    val baseUrl: String = "",
    val user: UserDto? = null,
    val month: MonthResponse? = null,
    val loading: Boolean = false,
    val message: String? = null,
    /** Message of the last failed login, if any. */
    val error: String? = null,
)
