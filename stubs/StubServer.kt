// Stand-in for the real timesheet server, which can't be had here: a small working replacement that
// keeps its state in memory, seeded from stubs/seed.json, for the tests and for trying the app.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import ro.priralio.pontaj.data.DayDto
import ro.priralio.pontaj.data.GenericResponse
import ro.priralio.pontaj.data.LeaveCodeDto
import ro.priralio.pontaj.data.LoginRequest
import ro.priralio.pontaj.data.LoginResponse
import ro.priralio.pontaj.data.MonthResponse
import ro.priralio.pontaj.data.SaveDayRequest
import ro.priralio.pontaj.data.UserDto

@Serializable
class SeedUser(
    val id: Int, val email: String, val fullName: String, var password: String,
    val isAdmin: Boolean = false, val isReporter: Boolean = false, var mustChangePassword: Boolean = false
) {
    fun dto() = UserDto(id, email, fullName, isAdmin, isReporter, mustChangePassword)
}

@Serializable
class Seed(val users: List<SeedUser>, val leaveCodes: List<LeaveCodeDto>)

/** Thrown by a handler to answer with an HTTP error status. */
class HttpError(val code: Int, message: String) : Exception(message)

/** The stand-in server on 127.0.0.1; port 0 picks a free one. */
class StubServer(port: Int = 0) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val seed = json.decodeFromString(Seed.serializer(), File("stubs/seed.json").readText())
    private val users = seed.users.associateBy { it.id }
    private val tokens = mutableMapOf<String, SeedUser>()
    private val entries = mutableMapOf<Pair<Int, String>, SaveDayRequest>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex -> synchronized(this) { handle(ex) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        var code = 200
        val out = try {
            val body = ex.requestBody.readBytes().decodeToString()
            when (ex.requestMethod + " " + ex.requestURI.path) {
                "POST /api/login" -> login(json.decodeFromString(LoginRequest.serializer(), body))
                "GET /api/timesheet" -> month(caller(ex), ex.requestURI.query.orEmpty())
                "POST /api/timesheet/save" -> save(caller(ex), json.decodeFromString(SaveDayRequest.serializer(), body))
                "POST /api/change-password" -> changePassword(caller(ex), json.decodeFromString<Map<String, String>>(body))
                else -> throw HttpError(404, "Negăsit")
            }
        } catch (e: Exception) {
            code = (e as? HttpError)?.code ?: 400
            reply(false, e.message)
        }.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    private fun caller(ex: HttpExchange) =
        tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")] ?: throw HttpError(401, "Neautentificat")

    private fun reply(ok: Boolean, error: String? = null) =
        json.encodeToString(GenericResponse.serializer(), GenericResponse(ok, error))

    private fun login(r: LoginRequest): String {
        val u = users.values.find { it.email == r.email.trim() && it.password == r.password }
            ?: return json.encodeToString(LoginResponse.serializer(), LoginResponse(false, error = "Email sau parolă greșită"))
        val token = UUID.randomUUID().toString().also { tokens[it] = u }
        return json.encodeToString(LoginResponse.serializer(), LoginResponse(true, token, u.dto()))
    }

    private fun month(me: SeedUser, query: String): String {
        val q = query.split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        val target = q["user"]?.let { users[it.toInt()] ?: throw HttpError(404, "Utilizator necunoscut") } ?: me
        if (target != me && !me.isAdmin && !me.isReporter) throw HttpError(403, "Acces interzis")
        val first = LocalDate.of(q.getValue("y").toInt(), q.getValue("m").toInt(), 1)
        val days = (0 until first.lengthOfMonth()).map { day(target.id, first.plusDays(it.toLong())) }
        return json.encodeToString(MonthResponse.serializer(), MonthResponse(target.dto(), days, seed.leaveCodes))
    }

    private fun day(userId: Int, d: LocalDate): DayDto {
        val e = entries[userId to d.toString()]
        val sched = d.dayOfWeek.value <= 5
        val worked = if (e?.startTime == null) 0 else minutes(e.endTime!!) - minutes(e.startTime) - e.breakMinutes
        return DayDto(d.toString(), d.dayOfWeek.value, sched, if (sched) 480 else null, e?.startTime, e?.endTime,
            e?.breakMinutes ?: 0, e?.leaveCode, e?.notes, worked, if (worked > 0) "%d:%02d".format(worked / 60, worked % 60) else "")
    }

    private fun minutes(hhmm: String) = LocalTime.parse(hhmm).toSecondOfDay() / 60

    private fun save(me: SeedUser, r: SaveDayRequest): String {
        if (r.userId != me.id && !me.isAdmin) throw HttpError(403, "Acces interzis")
        if (r.userId !in users) throw HttpError(404, "Utilizator necunoscut")
        val key = r.userId to LocalDate.parse(r.date).toString()
        if (r.action == "clear") { entries.remove(key); return reply(true) }
        if (r.action != "save") return reply(false, "Acțiune necunoscută")
        if (r.leaveCode != null) {
            if (seed.leaveCodes.none { it.code == r.leaveCode }) return reply(false, "Cod de concediu necunoscut")
            entries[key] = r.copy(startTime = null, endTime = null, breakMinutes = 0)
            return reply(true)
        }
        val span = runCatching { minutes(r.endTime!!) - minutes(r.startTime!!) }.getOrNull()
            ?: return reply(false, "Ora de început și de sfârșit sunt obligatorii (HH:mm)")
        if (span <= 0) return reply(false, "Ora de sfârșit trebuie să fie după ora de început")
        if (r.breakMinutes !in 0 until span) return reply(false, "Pauza trebuie să fie mai scurtă decât intervalul")
        entries[key] = r
        return reply(true)
    }

    private fun changePassword(me: SeedUser, r: Map<String, String>): String {
        val current = r["current"].orEmpty()
        val next = r["next"].orEmpty()
        if (current != me.password && !(current.isEmpty() && me.mustChangePassword)) return reply(false, "Parola curentă este greșită")
        if (next.length < 6) return reply(false, "Parola nouă trebuie să aibă cel puțin 6 caractere")
        me.password = next
        me.mustChangePassword = false
        return reply(true)
    }
}

fun main(args: Array<String>) {
    val s = StubServer(args.firstOrNull()?.toInt() ?: 0)
    println("Server de pontaj (stand-in) pe ${s.url}")
}
