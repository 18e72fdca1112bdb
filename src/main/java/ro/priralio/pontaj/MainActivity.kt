/*
 * Builds the whole UI in code from the AppState stream of AppViewModel and turns taps back into
 * AppViewModel calls. render handles the message and the login error on every state, then compares
 * a screen key with the last one built to decide whether to replace the content view. Page
 * builders capture the state they were built from in their click handlers. The timesheet page
 * lists the loaded days, and each day opens an edit dialog that ends in a SaveDayRequest.
 */
package ro.priralio.pontaj

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import java.time.YearMonth
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ro.priralio.pontaj.data.DayDto
import ro.priralio.pontaj.data.MonthResponse
import ro.priralio.pontaj.data.SaveDayRequest
import ro.priralio.pontaj.ui.AppState
import ro.priralio.pontaj.ui.AppViewModel
import ro.priralio.pontaj.ui.Screen

/**
 * The start: creates the AppViewModel, collects its state while it lives and builds the screen of
 * AppState.screen in code. A screen is built anew only when it (or the loaded month) changes, so typed
 * text stays; every message shows as a Toast and is then dismissed.
 */
class MainActivity : Activity() {
    /**
     * Runs on the main thread, so render and all view changes happen there.
     */
    private val scope = MainScope()
    private lateinit var vm: AppViewModel
    /**
     * The key of the page on screen; a key is never null, so the first state always builds a page.
     */
    private var shown: Any? = null
    /**
     * The login page's error view, so render can update its text in place; every other page leaves
     * it null.
     */
    private var errorView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh ViewModelStore on each onCreate gives every activity instance, including a
        // recreated one, its own AppViewModel.
        vm = ViewModelProvider(ViewModelStore(), ViewModelProvider.AndroidViewModelFactory.getInstance(application))[AppViewModel::class.java]
        scope.launch { vm.state.collect { render(it) } }
    }

    override fun onDestroy() {
        // Cancelling first stops the collection, so no later state renders into a destroyed
        // activity.
        scope.cancel()
        super.onDestroy()
    }

    private fun render(s: AppState) {
        // Placed before the key check, so a message appears even when the page is not rebuilt.
        s.message?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show(); vm.clearToast() }
        // A refused login keeps Screen.Login, so the key matches and render returns: only this
        // line shows the error, and the typed email and password stay.
        errorView?.text = s.error.orEmpty()
        // For Timesheet the screen is paired with the month, so a newly loaded or saved month
        // rebuilds the list while the screen stays equal; other screens ignore the month.
        val key = if (s.screen is Screen.Timesheet) s.screen to s.month else s.screen
        if (key == shown) return
        shown = key
        // Only loginPage sets it again, so other pages never write to a detached view.
        errorView = null
        val page = when (val sc = s.screen) {
            Screen.Loading -> column(ProgressBar(this), text("Se încarcă…"))
            Screen.Login -> loginPage(s)
            Screen.Settings -> settingsPage(s)
            is Screen.ChangePassword -> passwordPage(sc.force, s)
            is Screen.Timesheet -> timesheetPage(sc, s)
        }
        // Replacing the whole tree discards anything typed on the previous page.
        setContentView(ScrollView(this).apply { addView(page) })
    }

    private fun loginPage(s: AppState): View {
        val email = field("Email")
        val password = field("Parolă", password = true)
        errorView = text(s.error.orEmpty()).apply { setTextColor(Color.RED) }
        // Email is trimmed, but the password is sent exactly as typed.
        return column(text("Autentificare"), email, password,
            button("Autentificare") { vm.login(email.value().trim(), password.value()) },
            button("Setări server") { vm.openSettings() }, errorView!!)
    }

    private fun settingsPage(s: AppState): View {
        val url = field("Adresa serverului").apply { setText(s.baseUrl) }
        return column(text("Setări server"), url,
            button("Salvează") { vm.setBaseUrl(url.value()) }, button("Înapoi") { vm.backFromSettings() })
    }

    private fun passwordPage(force: Boolean, s: AppState): View {
        val current = field("Parola curentă", password = true)
        val next = field("Parola nouă", password = true)
        val page = column(text(if (force) "Trebuie să vă schimbați parola." else "Schimbare parolă"), current, next,
            button("Schimbă parola") { vm.changePassword(current.value(), next.value()) })
        // A forced change offers only logout, so the month can't be reached without a new
        // password; Back calls shownMonth without a screen, so it gets the loaded days' month or
        // the current one.
        page.addView(if (force) button("Deconectare") { vm.logout() } else button("Înapoi") { show(shownMonth(s)) })
        return page
    }

    private fun timesheetPage(sc: Screen.Timesheet, s: AppState): View {
        // Days come first: a first date of "2026-02-01" takes "2026-02". Paging uses YearMonth, so
        // going back from 2026-01 gives 2025-12.
        val ym = shownMonth(s, sc)
        val page = column(text("Pontaj %02d/%d · %s".format(ym.monthValue, ym.year, s.user?.fullName.orEmpty())),
            row(button("‹ Anterioară") { show(ym.minusMonths(1)) }, button("Următoare ›") { show(ym.plusMonths(1)) }),
            row(button("Schimbă parola") { vm.openChangePassword() }, button("Setări") { vm.openSettings() },
                button("Deconectare") { vm.logout() }))
        // Until a month arrives only the header shows; the arrival changes the key, and the page
        // is rebuilt with its days.
        val month = s.month ?: return page.apply { addView(text("Se încarcă…")) }
        month.days.forEach { d ->
            page.addView(text(describe(d, month)).apply {
                setPadding(16, 16, 16, 16)
                setBackgroundColor(getColor(if (d.isSchedDay) R.color.qq_surface else R.color.qq_bg))
                setOnClickListener { editDay(d, month, s) }
            })
        }
        return page
    }

    /** The month that the loaded days belong to, else the one the screen names, else the current one. */
    private fun shownMonth(s: AppState, sc: Screen.Timesheet? = null): YearMonth =
        s.month?.days?.firstOrNull()?.let { YearMonth.parse(it.date.take(7)) }
            ?: sc?.let { YearMonth.of(it.year, it.month) } ?: YearMonth.now()

    private fun show(ym: YearMonth) = vm.loadMonth(ym.year, ym.monthValue)

    /**
     * Lines that are null are dropped: no start time, no leave code, no notes, or an empty worked
     * text. dow 1 maps to "Lu" and 7 to "Du". normMinutes 480 gives "normă 8h", and integer
     * division turns 450 into 7h.
     */
    private fun describe(d: DayDto, month: MonthResponse) = listOfNotNull(
        "${d.date} ${WEEKDAYS[d.dow - 1]} · " + (if (d.isSchedDay) "normă ${(d.normMinutes ?: 0) / 60}h" else "liber"),
        d.startTime?.let { "$it–${d.endTime}, pauză ${d.breakMinutes} min" },
        d.leaveCode?.let { c -> "$c ${month.leaveCodes.find { it.code == c }?.labelRo.orEmpty()}" },
        d.notes,
        d.workedText.takeIf { it.isNotEmpty() }?.let { "Lucrat: $it" },
    ).joinToString("\n")

    private fun editDay(d: DayDto, month: MonthResponse, s: AppState) {
        val userId = s.user?.id ?: return
        val start = field("Început (HH:mm)").apply { setText(d.startTime) }
        val end = field("Sfârșit (HH:mm)").apply { setText(d.endTime) }
        val pause = field("Pauză (minute)").apply { setText(d.breakMinutes.toString()); inputType = InputType.TYPE_CLASS_NUMBER }
        // Index 0 is null and index i+1 is leaveCodes[i], the same order as the adapter's labels,
        // so a spinner position maps straight back to a code.
        val codes = listOf<String?>(null) + month.leaveCodes.map { it.code }
        val code = Spinner(this).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item,
                listOf("Fără concediu") + month.leaveCodes.map { "${it.code} – ${it.labelRo}" })
            // A null code finds index 0, and an unknown code's -1 also becomes 0.
            setSelection(codes.indexOf(d.leaveCode).coerceAtLeast(0))
        }
        val notes = field("Observații").apply { setText(d.notes) }
        // Fields are read only when Save is pressed. Blank times and notes become null, an
        // unparsable pause becomes 0, and Delete sends only user, date and "clear".
        AlertDialog.Builder(this).setTitle(d.date).setView(column(start, end, pause, code, notes))
            .setPositiveButton("Salvează") { _, _ ->
                vm.saveDay(SaveDayRequest(userId, d.date, "save", start.value().ifBlank { null }, end.value().ifBlank { null },
                    pause.value().toIntOrNull() ?: 0, codes[code.selectedItemPosition], notes.value().ifBlank { null }))
            }
            .setNeutralButton("Șterge") { _, _ -> vm.saveDay(SaveDayRequest(userId, d.date, "clear")) }
            .setNegativeButton("Renunță", null).show()
    }

    /**
     * row leaves LinearLayout's default horizontal orientation, and column turns that row vertical
     * and pads it.
     */
    private fun column(vararg views: View) = row(*views).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }

    private fun row(vararg views: View) = LinearLayout(this).apply { views.forEach { addView(it) } }

    private fun text(s: String) = TextView(this).apply { text = s }

    private fun button(label: String, onClick: () -> Unit) = Button(this).apply { text = label; setOnClickListener { onClick() } }

    private fun field(hint: String, password: Boolean = false) = EditText(this).apply {
        this.hint = hint
        if (password) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }

    private fun EditText.value() = text.toString()

    private companion object {
        val WEEKDAYS = listOf("Lu", "Ma", "Mi", "Jo", "Vi", "Sâ", "Du")
    }
}
