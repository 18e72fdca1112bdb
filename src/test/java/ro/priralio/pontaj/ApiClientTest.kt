/*
 * Checks ApiClient's month loading and its error statuses against a StubServer. client logs in and
 * keeps the returned token on that client. status turns a block into 200 when it completes, or
 * into the ApiException's statusCode.
 */
package ro.priralio.pontaj

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ro.priralio.pontaj.net.ApiClient
import ro.priralio.pontaj.net.ApiException
import stubs.StubServer

/** ApiClient against the stand-in of stubs/, under Robolectric as the app runs it: J10 beyond the screens' tests. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = StubServer()

    @After fun stop() = server.stop()

    private fun client(email: String, password: String) = ApiClient(server.url).also {
        runBlocking { it.token = it.login(email, password).token }
    }

    private fun status(block: suspend () -> Unit) =
        try { runBlocking { block() }; 200 } catch (e: ApiException) { e.statusCode }

    @Test fun loadMonthOwnAndOthers() = runBlocking {
        val month = client("ana@pontaj.ro", "parola1").loadMonth(2026, 2)
        assertEquals(28, month.days.size)
        // 1 February 2026 is a Sunday, so index 1 (Monday the 2nd) is scheduled, while index 0 and
        // index 6 (Saturday the 7th) are free.
        assertEquals(listOf(true, false, false), listOf(month.days[1], month.days[0], month.days[6]).map { it.isSchedDay })
        assertEquals(1, client("admin@pontaj.ro", "admin123").loadMonth(2026, 2, viewedUserId = 1).target.id)
        // A non-admin viewing user 3 gets 403.
        assertEquals(403, status { client("ana@pontaj.ro", "parola1").loadMonth(2026, 2, viewedUserId = 3) })
    }

    @Test fun callWithoutTokenIs401() = assertEquals(401, status { ApiClient(server.url).loadMonth(2026, 2) })
}
