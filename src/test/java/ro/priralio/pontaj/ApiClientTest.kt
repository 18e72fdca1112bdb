package ro.priralio.pontaj

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ro.priralio.pontaj.data.SaveDayRequest
import ro.priralio.pontaj.net.ApiClient
import ro.priralio.pontaj.net.ApiException
import stubs.StubServer

/** Every ApiClient call against the stand-in server of stubs/ (under Robolectric, as the app runs it). */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = StubServer()

    @After fun stop() = server.stop()

    private fun client(email: String, password: String) = ApiClient(server.url).also {
        runBlocking { it.token = it.login(email, password).token }
    }

    private fun status(block: suspend () -> Unit) =
        try { runBlocking { block() }; 200 } catch (e: ApiException) { e.statusCode }

    @Test fun login() = runBlocking {
        val ok = ApiClient(server.url).login("ana@pontaj.ro", "parola1")
        assertTrue(ok.ok && ok.token != null)
        assertEquals("Ana Popescu", ok.user!!.fullName)
        val bad = ApiClient(server.url).login("ana@pontaj.ro", "gresit")
        assertEquals(false to "Email sau parolă greșită", bad.ok to bad.error)
    }

    @Test fun loadMonthOwnAndOthers() = runBlocking {
        val month = client("ana@pontaj.ro", "parola1").loadMonth(2026, 2)
        assertEquals(28, month.days.size)
        assertEquals(listOf(true, false, false), listOf(month.days[1], month.days[0], month.days[6]).map { it.isSchedDay })
        assertEquals(1, client("admin@pontaj.ro", "admin123").loadMonth(2026, 2, viewedUserId = 1).target.id)
        assertEquals(403, status { client("ana@pontaj.ro", "parola1").loadMonth(2026, 2, viewedUserId = 3) })
    }

    @Test fun saveDay() = runBlocking {
        val api = client("ana@pontaj.ro", "parola1")
        assertTrue(api.saveDay(SaveDayRequest(1, "2026-02-02", "save", "08:00", "16:30", 60)).ok)
        assertEquals("7:30", api.loadMonth(2026, 2).days[1].workedText)
        val bad = api.saveDay(SaveDayRequest(1, "2026-02-03", "save", "16:00", "08:00"))
        assertEquals(false to "Ora de sfârșit trebuie să fie după ora de început", bad.ok to bad.error)
    }

    @Test fun changePassword() = runBlocking {
        val api = client("ana@pontaj.ro", "parola1")
        assertEquals("Parola curentă este greșită", api.changePassword("gresit", "noua123").error)
        assertTrue(api.changePassword("parola1", "noua123").ok)
        assertTrue(ApiClient(server.url).login("ana@pontaj.ro", "noua123").ok)
    }

    @Test fun callWithoutTokenIs401() = assertEquals(401, status { ApiClient(server.url).loadMonth(2026, 2) })
}
