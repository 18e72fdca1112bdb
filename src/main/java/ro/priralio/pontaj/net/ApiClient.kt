/*
 * Wraps four JSON endpoints as suspend calls, each encoding its request body with kotlinx
 * serialization and handing off to one shared request routine. That routine runs on the IO
 * dispatcher, joins the base URL with the path, and adds a bearer token unless the call is marked
 * unauthenticated. It decodes a 2xx body into the caller's type or throws ApiException. Both
 * baseUrl and token are volatile, so another thread may replace them between calls, and each
 * request reads them when it starts.
 */
package ro.priralio.pontaj.net

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import ro.priralio.pontaj.data.GenericResponse
import ro.priralio.pontaj.data.LoginRequest
import ro.priralio.pontaj.data.LoginResponse
import ro.priralio.pontaj.data.MonthResponse
import ro.priralio.pontaj.data.SaveDayRequest

/**
 * Minimal JSON HTTP client backed by HttpURLConnection.
 */
class ApiClient(
    @Volatile var baseUrl: String,
    @Volatile var token: String? = null
) {
    /**
     * Unknown keys in responses are ignored, and default-valued properties are still written into
     * request bodies.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; encodeDefaults = true }

    suspend fun login(email: String, password: String): LoginResponse {
        val body = json.encodeToString(LoginRequest.serializer(), LoginRequest(email, password))
        // Login sends no Authorization header even if a token is already set.
        return request("/api/login", "POST", body, LoginResponse.serializer(), authed = false)
    }

    suspend fun loadMonth(year: Int, month: Int, viewedUserId: Int? = null): MonthResponse {
        // A null viewedUserId omits the user parameter; with 7 the query ends in &user=7.
        val q = "y=$year&m=$month" + (viewedUserId?.let { "&user=$it" } ?: "")
        return request("/api/timesheet?$q", "GET", null, MonthResponse.serializer())
    }

    suspend fun saveDay(req: SaveDayRequest): GenericResponse {
        val body = json.encodeToString(SaveDayRequest.serializer(), req)
        return request("/api/timesheet/save", "POST", body, GenericResponse.serializer())
    }

    suspend fun changePassword(currentPlain: String?, newPlain: String): GenericResponse {
        // A null current password is sent as an empty string.
        val payload = mapOf("current" to (currentPlain ?: ""), "next" to newPlain)
        val body = json.encodeToString(MapSerializer(String.serializer(), String.serializer()), payload)
        return request("/api/change-password", "POST", body, GenericResponse.serializer())
    }

    private suspend fun <T> request(path: String, method: String, bodyJson: String?, ser: KSerializer<T>, authed: Boolean = true): T =
        withContext(Dispatchers.IO) {
            // trimEnd keeps a trailing slash on baseUrl from doubling before the path.
            val url = URL(baseUrl.trimEnd('/') + path)
            val con = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 10000
                readTimeout = 15000
                setRequestProperty("Accept", "application/json")
                if (authed) token?.let { setRequestProperty("Authorization", "Bearer $it") }
            }
            try {
                if (bodyJson != null) {
                    con.doOutput = true
                    con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    con.outputStream.use { it.write(bodyJson.toByteArray(Charsets.UTF_8)) }
                }
                val code = con.responseCode
                if (code !in 200..299) {
                    // Reading the error body is best-effort, so a failure or a missing stream
                    // leaves an empty message, and the whole text is capped at 500 characters.
                    val err = runCatching { con.errorStream?.bufferedReader()?.readText() }.getOrNull() ?: ""
                    throw ApiException(code, "HTTP $code: $err".take(500))
                }
                val txt = con.inputStream.bufferedReader().readText()
                json.decodeFromString(ser, txt)
            } finally {
                con.disconnect()
            }
        }
}
