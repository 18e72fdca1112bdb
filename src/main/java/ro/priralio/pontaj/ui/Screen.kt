package ro.priralio.pontaj.ui

/** Navigation destinations. */
sealed interface Screen {
    /** Login screen. */
    data object Login : Screen
    /** Password change, optionally forced. */
    data class ChangePassword(val force: Boolean) : Screen
    /** Timesheet of the given year and month. */
    data class Timesheet(val year: Int, val month: Int) : Screen
    /** Settings screen. */
    data object Settings : Screen
    /** Initial screen while loading. */
    data object Loading : Screen
}
