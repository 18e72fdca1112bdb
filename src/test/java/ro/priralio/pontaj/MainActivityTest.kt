/*
 * Drives MainActivity under Robolectric against a StubServer that each test starts fresh. Every
 * test first points Prefs at that server and clears the session, so it opens on login. Server
 * replies arrive off the main thread, so each lookup goes through await. await keeps running the
 * main looper until the condition yields something, and fails after about five seconds.
 */
package ro.priralio.pontaj

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.time.YearMonth
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import ro.priralio.pontaj.data.Prefs
import ro.priralio.pontaj.ui.AppViewModel
import ro.priralio.pontaj.ui.Screen
import stubs.StubServer

/** Each job through MainActivity, typing and tapping as a user does, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val server = StubServer()

    @Before fun clean() = runBlocking { Prefs.setBaseUrl(ctx, server.url); Prefs.setSession(ctx, null, null, null) }

    @After fun stop() = server.stop()

    /**
     * setup() takes the activity through onCreate to resumed, so state collection has begun.
     */
    private fun start(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun <T> await(what: String, get: () -> T?): T {
        // Each round runs queued main-thread work such as rendering, then checks; 250 rounds of 20
        // ms bound the wait.
        repeat(250) { shadowOf(Looper.getMainLooper()).idle(); get()?.let { return it }; Thread.sleep(20) }
        throw AssertionError("not shown: $what")
    }

    /**
     * Flattens the view tree depth-first, root included.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: listOf())

    /** The views of the open dialog, then of the screen. */
    private fun Activity.views() = (listOfNotNull(ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.window?.decorView) + window.decorView).flatMap(::all)

    /**
     * Matches a substring of the text or an exact hint. Dialog views are listed first, so a dialog
     * field wins over a screen view with the same hint.
     */
    private fun Activity.text(s: String) = await(s) { views().filterIsInstance<TextView>().firstOrNull { s in it.text || it.hint?.toString() == s } }

    /**
     * Buttons are clickable TextViews, and so are the day rows; the label must match exactly.
     */
    private fun Activity.tap(label: String) = await(label) { views().firstOrNull { it is TextView && it.isClickable && it.text.toString() == label } }.performClick()

    private fun Activity.type(hint: String, v: String) = (text(hint) as EditText).setText(v)

    private fun Activity.login(email: String, password: String) { type("Email", email); type("Parolă", password); tap("Autentificare") }

    private fun toast(s: String) = await(s) { ShadowToast.getTextOfLatestToast()?.takeIf { s in it } }

    @Test fun startShowsLoginThenTheSavedSession() {
        // The second start reads the stored session and goes straight to the month.
        start().apply { login("ana@pontaj.ro", "parola1"); text("Ana Popescu") }
        start().text("Ana Popescu")
    }

    @Test fun serverAddressIsSavedTrimmedAndKept() {
        val a = start()
        // Spaces and trailing slashes are added so the stored form must come back trimmed.
        a.tap("Setări server"); a.type("Adresa serverului", " ${server.url}// "); a.tap("Salvează")
        toast("Server salvat: ${server.url}")
        a.tap("Înapoi"); a.text("Email")
        assertEquals(server.url, start().apply { tap("Setări server") }.text("Adresa serverului").text.toString())
    }

    @Test fun loginShowsTheServerErrorThenTheMonth() {
        // Port 1 on localhost refuses connections, so the error text comes from the connection
        // exception.
        runBlocking { Prefs.setBaseUrl(ctx, "http://127.0.0.1:1") }
        start().apply { login("ana@pontaj.ro", "parola1"); text("Connection refused") }
        runBlocking { Prefs.setBaseUrl(ctx, server.url) }
        val a = start()
        a.login("ana@pontaj.ro", "gresit"); a.text("Email sau parolă greșită")
        a.login("ana@pontaj.ro", "parola1"); a.text("normă 8h")
    }

    @Test fun forcedPasswordChangeLeadsToTheMonth() {
        val a = start()
        a.login("ion@pontaj.ro", "parola2"); a.text("Trebuie să vă schimbați parola")
        assertTrue(a.views().none { it is TextView && it.text.toString() == "Înapoi" })
        // Current password left empty: StubServer accepts that while mustChangePassword is set.
        a.type("Parola nouă", "noua123"); a.tap("Schimbă parola")
        toast("Parolă schimbată"); a.text("Ion Ionescu")
    }

    @Test fun passwordChangeByChoice() {
        val a = start()
        a.login("ana@pontaj.ro", "parola1"); a.tap("Schimbă parola")
        // The page is not rebuilt after the error, so the new password typed here survives for the
        // retry.
        a.type("Parola curentă", "gresit"); a.type("Parola nouă", "noua123"); a.tap("Schimbă parola")
        toast("Parola curentă este greșită")
        a.type("Parola curentă", "parola1"); a.tap("Schimbă parola"); toast("Parolă schimbată")
        a.tap("Deconectare"); a.login("ana@pontaj.ro", "noua123"); a.text("Ana Popescu")
    }

    @Test fun monthShowsItsDaysAndMoves() {
        val a = start()
        val now = YearMonth.now()
        a.login("ana@pontaj.ro", "parola1"); a.text("${now.atEndOfMonth()}"); a.text("Du · liber")
        a.tap("Următoare ›"); a.text("${now.plusMonths(1).atEndOfMonth()}")
        a.tap("‹ Anterioară"); a.text("${now.atEndOfMonth()}")
        a.tap("‹ Anterioară"); a.text("${now.minusMonths(1).atEndOfMonth()}")
    }

    @Test fun dayIsSavedWithHoursOrLeaveAndCleared() {
        val a = start()
        a.login("ana@pontaj.ro", "parola1")
        // The first Monday row; its first ten characters are the ISO date.
        val date = a.text("Lu · normă 8h").text.take(10).toString()
        fun edit(start: String, end: String, code: Int) {
            a.text(date).performClick(); a.type("Început (HH:mm)", start); a.type("Sfârșit (HH:mm)", end)
            a.views().filterIsInstance<Spinner>().single().setSelection(code); a.tap("Salvează")
        }
        // 08:00 to 16:30 with the prefilled pause of 0 is 510 minutes, shown as 8:30.
        edit("08:00", "16:30", 0); a.text("Lucrat: 8:30")
        edit("", "", 1); a.text("CO Concediu de odihnă")
        // The rejected save leaves the day on its earlier leave code.
        edit("16:00", "08:00", 0); toast("Ora de sfârșit trebuie să fie după ora de început")
        a.text(date).performClick(); a.tap("Șterge")
        await("cleared") { a.text(date).takeIf { "CO" !in it.text } }
    }

    /** Back from Settings to the month shown; a late older reply dropped. */
    @Test fun theMonthShownStaysAfterSettingsAndLateReplies() {
        val vm = AppViewModel(ctx)
        fun done(j: Job) = await("reply") { j.takeIf { it.isCompleted } }
        await("Login") { vm.state.value.screen.takeIf { it == Screen.Login } }
        vm.login("ana@pontaj.ro", "parola1"); await("month") { vm.state.value.month }
        done(vm.loadMonth(2025, 1)); vm.openSettings(); vm.backFromSettings()
        assertEquals(Screen.Timesheet(2025, 1), vm.state.value.screen)
        // StubServer's handler locks the same object, so holding it stalls the March request. The
        // sleep lets that request reach the server. The February load then fails against the
        // refused port, and the March reply arrives only after the lock is released.
        val older = synchronized(server) { // the stand-in answers this one after the newer one
            vm.loadMonth(2025, 3).also { Thread.sleep(300); done(vm.setBaseUrl("http://127.0.0.1:1")); done(vm.loadMonth(2025, 2)) }
        }
        done(older)
        assertEquals("2025-01-01", vm.state.value.month!!.days[0].date)
    }

    @Test fun messageShowsOnceAsToast() {
        // The server knows no such token, so the first month load answers 401. Tapping Setări
        // later rebuilds the page, and the count proves the toast was not shown again.
        runBlocking { Prefs.setSession(ctx, "expirat", null, null) }
        val a = start()
        toast("HTTP 401"); a.tap("Setări"); a.text("Adresa serverului")
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test fun logoutShowsLoginAfterRestart() {
        val a = start()
        a.login("ana@pontaj.ro", "parola1"); a.tap("Deconectare"); a.text("Email")
        start().text("Email")
    }
}
