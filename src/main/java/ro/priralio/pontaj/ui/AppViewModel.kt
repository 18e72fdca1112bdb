/*
 * Drives screen flow and session state for a timesheet client. The UI reads one StateFlow of
 * AppState, and every public action writes a new value to it. On creation the view model copies
 * the saved server address and token from Prefs into its ApiClient, then shows Login or the
 * current month's Timesheet. Login, password change and day saves all end in loadMonth, which can
 * instead send the user to a forced password change. Every request goes through the same
 * ApiClient, whose baseUrl and token are set only in this class.
 */
package ro.priralio.pontaj.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Calendar
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ro.priralio.pontaj.data.Prefs
import ro.priralio.pontaj.data.SaveDayRequest
import ro.priralio.pontaj.net.ApiClient

class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()

    /**
     * The client starts with an empty base URL. bootstrap overwrites baseUrl and token from Prefs,
     * and setBaseUrl and login update them later.
     */
    private val api = ApiClient("")

    init {
        viewModelScope.launch { bootstrap() }
    }

    private suspend fun bootstrap() {
        val ctx = getApplication<Application>()
        val saved = Prefs.getBaseUrl(ctx)
        val token = Prefs.getToken(ctx)
        api.baseUrl = saved
        api.token = token
        _state.value = _state.value.copy(baseUrl = saved)

        // A null or blank stored token means there is no session, so bootstrap stops at Login
        // without contacting the server.
        if (token.isNullOrBlank()) {
            _state.value = _state.value.copy(screen = Screen.Login)
            return
        }
        val cal = Calendar.getInstance()
        val y = cal.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so March gives 2 + 1 = 3 and the screen becomes
        // Timesheet(y, 3), in the 1..12 range that loadMonth expects.
        val m = cal.get(Calendar.MONTH) + 1
        _state.value = _state.value.copy(screen = Screen.Timesheet(y, m))
        loadMonth(y, m)
    }

    fun login(email: String, password: String): Job = viewModelScope.launch {
        val ctx = getApplication<Application>()
        _state.value = _state.value.copy(loading = true, error = null)
        try {
            val resp = api.login(email, password)
            // ok, token and user must all be present. A reply with ok but no token is shown as an
            // error, with the fallback text if the server sent none.
            if (resp.ok && resp.token != null && resp.user != null) {
                api.token = resp.token
                // The session is stored before the mustChangePassword check, so the forced-change
                // screen already has a token for its request.
                Prefs.setSession(ctx, resp.token, resp.user.email, resp.user.fullName)
                if (resp.user.mustChangePassword) {
                    _state.value = _state.value.copy(
                        screen = Screen.ChangePassword(force = true),
                        user = resp.user,
                        loading = false,
                    )
                    // The month is not loaded here; changePassword loads it once the new password
                    // is accepted.
                    return@launch
                }
                val cal = Calendar.getInstance()
                val y = cal.get(Calendar.YEAR)
                val m = cal.get(Calendar.MONTH) + 1
                _state.value = _state.value.copy(
                    user = resp.user,
                    screen = Screen.Timesheet(y, m),
                    loading = false,
                )
                loadMonth(y, m)
            } else {
                _state.value = _state.value.copy(
                    loading = false,
                    error = resp.error ?: "Login eșuat.",
                )
            }
        } catch (e: Exception) {
            // A network or parsing failure leaves the current screen in place and shows only the
            // error.
            _state.value = _state.value.copy(
                loading = false,
                error = e.message ?: "Eroare rețea.",
            )
        }
    }

    fun logout(): Job = viewModelScope.launch {
        Prefs.setSession(getApplication(), null, null, null)
        api.token = null
        // The state is rebuilt instead of copied, which drops user, month and any messages. Only
        // baseUrl survives, read back from the client.
        _state.value = AppState(screen = Screen.Login, baseUrl = api.baseUrl)
    }

    /** The screen that Settings was opened from, which backFromSettings returns to. */
    private var beforeSettings: Screen = Screen.Login

    /**
     * The screen is remembered before switching, so backFromSettings can return to the same month.
     */
    fun openSettings() { beforeSettings = _state.value.screen; _state.value = _state.value.copy(screen = Screen.Settings) }

    fun backFromSettings() {
        // With no token this always goes to Login. With a token it returns to the remembered
        // Timesheet, or to the current month if Settings was opened from another screen such as
        // ChangePassword. The month data is not reloaded here.
        val next = if (api.token.isNullOrBlank()) {
            Screen.Login
        } else {
            val cal = Calendar.getInstance()
            (beforeSettings as? Screen.Timesheet)
                ?: Screen.Timesheet(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1)
        }
        _state.value = _state.value.copy(screen = next)
    }

    fun setBaseUrl(v: String): Job = viewModelScope.launch {
        Prefs.setBaseUrl(getApplication(), v)
        // Surrounding whitespace and all trailing slashes are removed, so "host/api// " becomes
        // "host/api", as Prefs stores it.
        api.baseUrl = v.trim().trimEnd('/')
        _state.value = _state.value.copy(
            baseUrl = api.baseUrl,
            message = "Server salvat: ${api.baseUrl}",
        )
    }

    fun openChangePassword() { _state.value = _state.value.copy(screen = Screen.ChangePassword(false)) }

    /**
     * Parola curentă goală se trimite ca null.
     */
    fun changePassword(current: String, next: String): Job = viewModelScope.launch {
        _state.value = _state.value.copy(loading = true)
        try {
            val r = api.changePassword(current.ifBlank { null }, next)
            if (r.ok) {
                // If no user has been loaded yet, cleared stays null and user remains null.
                val cleared = _state.value.user?.copy(mustChangePassword = false)
                _state.value = _state.value.copy(
                    user = cleared,
                    loading = false,
                    message = "Parolă schimbată",
                )
                val cal = Calendar.getInstance()
                val y = cal.get(Calendar.YEAR)
                val m = cal.get(Calendar.MONTH) + 1
                _state.value = _state.value.copy(screen = Screen.Timesheet(y, m))
                loadMonth(y, m)
            } else {
                // Failures here use the message field, shown as a toast, rather than error as
                // login does.
                _state.value = _state.value.copy(loading = false, message = r.error ?: "Schimbare parolă eșuată")
            }
        } catch (e: Exception) {
            _state.value = _state.value.copy(loading = false, message = "Eroare schimbare parolă: ${e.message}")
        }
    }

    /** Counts month requests; only the newest one's reply is applied. */
    private var monthRequests = 0

    fun loadMonth(year: Int, month: Int): Job = viewModelScope.launch {
        // Each call takes a higher number. If two calls get 1 and 2 and the first reply comes back
        // after the second call, 1 != 2, so that stale month is dropped.
        val request = ++monthRequests
        // The screen switches at once, so the target month is shown while its data loads.
        _state.value = _state.value.copy(screen = Screen.Timesheet(year, month), loading = true)
        try {
            val data = api.loadMonth(year, month)
            if (request != monthRequests) return@launch
            // Pontajul e blocat dacă userul trebuie să-și schimbe parola;
            // se trece pe ecranul de schimbare parolă.
            if (data.target.mustChangePassword) {
                _state.value = _state.value.copy(
                    user = data.target,
                    screen = Screen.ChangePassword(force = true),
                    loading = false,
                )
            } else {
                _state.value = _state.value.copy(
                    user = data.target,
                    month = data,
                    loading = false,
                )
            }
        } catch (e: Exception) {
            _state.value = _state.value.copy(loading = false, message = "Eroare: ${e.message}")
        }
    }

    fun saveDay(req: SaveDayRequest): Job = viewModelScope.launch {
        try {
            val r = api.saveDay(req)
            // A failed save only sets a message. The next line still reloads the shown month
            // whether or not the save succeeded, but only while a Timesheet is on screen.
            if (!r.ok) _state.value = _state.value.copy(loading = false, message = r.error ?: "Salvare eșuată")
            (_state.value.screen as? Screen.Timesheet)?.let { t -> loadMonth(t.year, t.month) }
        } catch (e: Exception) {
            _state.value = _state.value.copy(loading = false, message = "Eroare salvare: ${e.message}")
        }
    }

    fun clearToast() {
        // Clearing the toast also clears loading, so the UI is never left showing a spinner after
        // a message is dismissed.
        _state.value = _state.value.copy(loading = false, message = null)
    }
}
