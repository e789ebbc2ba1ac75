package com.dalsanex.ev_charger.stubs.gateway

import com.dalsanex.ev_charger.network.dto.AppConfigDto
import com.dalsanex.ev_charger.network.dto.CardEnrollmentAcceptedDto
import com.dalsanex.ev_charger.network.dto.CardEnrollmentRequestDto
import com.dalsanex.ev_charger.network.dto.CardEnrollmentStatusDto
import com.dalsanex.ev_charger.network.dto.ConnectorTariffEntryDto
import com.dalsanex.ev_charger.network.dto.CreateReservationRequestDto
import com.dalsanex.ev_charger.network.dto.ActiveSessionsDto
import com.dalsanex.ev_charger.network.dto.EVT_SESSION_COMPLETED
import com.dalsanex.ev_charger.network.dto.EVT_SESSION_ENDED
import com.dalsanex.ev_charger.network.dto.EVT_SESSION_FAILED
import com.dalsanex.ev_charger.network.dto.EVT_SESSION_SAMPLE
import com.dalsanex.ev_charger.network.dto.EVT_SESSION_STARTED
import com.dalsanex.ev_charger.network.dto.ErrorEnvelopeDto
import com.dalsanex.ev_charger.network.dto.LoginRequestDto
import com.dalsanex.ev_charger.network.dto.OauthMobileRequestDto
import com.dalsanex.ev_charger.network.dto.OtpRequestDto
import com.dalsanex.ev_charger.network.dto.OtpVerifyDto
import com.dalsanex.ev_charger.network.dto.PaymentMethodsDto
import com.dalsanex.ev_charger.network.dto.RefreshRequestDto
import com.dalsanex.ev_charger.network.dto.RegisterDeviceRequestDto
import com.dalsanex.ev_charger.network.dto.ReservationDto
import com.dalsanex.ev_charger.network.dto.ReservationsDto
import com.dalsanex.ev_charger.network.dto.SagaAcceptedDto
import com.dalsanex.ev_charger.network.dto.SessionFailedDto
import com.dalsanex.ev_charger.network.dto.SessionPageDto
import com.dalsanex.ev_charger.network.dto.SessionPaymentsDto
import com.dalsanex.ev_charger.network.dto.StartSessionRequestDto
import com.dalsanex.ev_charger.network.dto.StationListDto
import com.dalsanex.ev_charger.network.dto.StationTariffsDto
import com.dalsanex.ev_charger.network.dto.TokenResponseDto
import com.dalsanex.ev_charger.network.dto.UpdateProfileRequestDto
import com.dalsanex.ev_charger.network.dto.UserDto
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.OffsetDateTime
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json

/**
 * Stand-in for the EV gateway, the app's one backend, which can't be had here.
 *
 * A small HTTP server on this machine (JDK `com.sun.net.httpserver`) that answers the paths the
 * app's Retrofit interfaces in `network` and its `SessionEventSource` call, with the app's own
 * DTOs as the wire format. It does the work in memory: OTP, email and Google sign-in with
 * expiring, rotating tokens; the app config's minimum version; profile and devices; the stations
 * of [STATIONS]; charging sessions that grow energy and cost over time and stream them over SSE;
 * payment cards enrolled through a bank page on the stand-in itself; reservations; and
 * Idempotency-Key replays. Errors use the gateway's envelope `{"error":{"code":…}}`.
 *
 * It starts with one account: email [TEST_EMAIL], password [TEST_PASSWORD], phone [TEST_PHONE].
 *
 * Tests start it on a free port (`GatewayStandIn().start()`), point the app at [baseUrl] and
 * drive it with [lastOtp], [setMinVersion], [accessTokenSeconds], [speed], [stepMillis],
 * [reservationMillis] and [devices].
 */
class GatewayStandIn(private val port: Int = 0) {

    /** Lifetime of an access token in seconds (the token response's `expires_in`). */
    @Volatile var accessTokenSeconds: Long = 900

    /**
     * Charging seconds per wall-clock second: energy, time and cost grow this much faster in the
     * sessions started from now on; a session keeps the speed it started with.
     */
    @Volatile var speed: Double = 1.0

    /** Wall-clock time of each session step: starting → active, stopping → ended → settled. */
    @Volatile var stepMillis: Long = 1500

    /** How long a reservation holds its connector. */
    @Volatile var reservationMillis: Long = 15 * 60_000L

    /** Time between two SSE samples of a session. */
    @Volatile var sampleMillis: Long = 1000

    /** Amount held on the card at each start, in tetri; the session stops when its cost reaches it. */
    @Volatile var holdMinor: Long = 5000

    private val lock = Any()
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }
    private val random = SecureRandom()
    private val executor =
        Executors.newCachedThreadPool { Thread(it, "gateway-stand-in").apply { isDaemon = true } }
    private var server: HttpServer? = null

    private val accounts = LinkedHashMap<String, Account>()
    private val otps = HashMap<String, Pair<String, Long>>()
    private val accessTokens = HashMap<String, Pair<String, Long>>()
    private val refreshTokens = HashMap<String, String>()
    private val minVersions = HashMap<String, Int>()
    private val enrollments = HashMap<String, Enrollment>()
    private val holds = LinkedHashMap<String, Hold>()
    private val sessions = LinkedHashMap<String, ChargeSession>()
    private val replies = HashMap<String, Reply>()
    private val connectors = STATIONS.flatMap { it.connectors }.associateBy { it.id }
    private var txCounter = 1000

    init {
        accounts["u-test"] = Account("u-test", TEST_EMAIL, TEST_PHONE, TEST_PASSWORD).apply {
            firstName = "Test"
            lastName = "Driver"
        }
    }

    /** Address the app is pointed at, e.g. `http://127.0.0.1:8080/`. */
    val baseUrl: String
        get() = "http://$LOOPBACK:${server?.address?.port ?: port}/"

    /** Binds the IPv4 loopback address on the port (0 = a free one) and starts serving. */
    fun start(): GatewayStandIn = apply {
        server = HttpServer.create(InetSocketAddress(LOOPBACK, port), 0).apply {
            createContext("/") { handle(it) }
            executor = this@GatewayStandIn.executor
            start()
        }
    }

    /** Stops serving and ends open streams. */
    fun stop() {
        server?.stop(0)
        executor.shutdownNow()
    }

    /** The last one-time code sent to [phone] and not yet used, as printed to the log. */
    fun lastOtp(phone: String): String? = synchronized(lock) { otps[phone]?.first }

    /** Sets the minimum supported version code that `/v1/config` gives for [platform]. */
    fun setMinVersion(code: Int, platform: String = "android") {
        synchronized(lock) { minVersions[platform] = code }
    }

    /** Push tokens registered by the account with this email or phone, in order. */
    fun devices(login: String): List<String> =
        synchronized(lock) { accountBy(login)?.devices?.keys?.toList().orEmpty() }

    // ---- HTTP plumbing ----

    private class GatewayError(val status: Int, val code: String) : Exception(code)

    private fun fail(status: Int, code: String): Nothing = throw GatewayError(status, code)

    private class Reply(val status: Int, val body: String, val type: String = "application/json")

    private inner class Call(val ex: HttpExchange) {
        val method: String = ex.requestMethod
        val path = ex.requestURI.rawPath.trim('/').split('/').map(::decode)
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
        val body = ex.requestBody.readBytes().decodeToString()

        fun on(m: String, vararg pattern: String) = method == m && path.size == pattern.size &&
            pattern.indices.all { pattern[it] == "*" || pattern[it] == path[it] }

        fun header(name: String): String? = ex.requestHeaders.getFirst(name)

        inline fun <reified T> read(): T = try {
            json.decodeFromString<T>(body)
        } catch (e: Exception) {
            fail(400, "gateway.invalid_request")
        }

        /** The bearer's account; a missing, unknown or expired access token answers 401. */
        fun user(): Account {
            val grant = header("Authorization")?.removePrefix("Bearer ")?.trim()?.let { accessTokens[it] }
            if (grant == null || grant.second <= now()) fail(401, "gateway.unauthenticated")
            return accounts[grant.first] ?: fail(401, "gateway.unauthenticated")
        }

        /** The bearer's account, or null for a guest or a token that isn't valid. */
        val viewer by lazy { runCatching { user() }.getOrNull() }

        /** A connector's live availability as [viewer] sees it. */
        fun availability(s: SeedConnector) = this@GatewayStandIn.availability(s, viewer)

        /** Runs [block] once per Idempotency-Key of [user] and path; a repeat gets the first 2xx answer. */
        fun once(user: Account, block: () -> Reply): Reply {
            val key = header("Idempotency-Key")?.takeIf { it.isNotBlank() }
                ?: fail(400, "gateway.idempotency_key_required")
            val k = "${user.id} $method ${ex.requestURI.rawPath} $key"
            return replies[k] ?: block().also { if (it.status in 200..299) replies[k] = it }
        }
    }

    private inline fun <reified T> ok(value: T, status: Int = 200) = Reply(status, json.encodeToString(value))

    private val noContent = Reply(204, "")

    private fun envelope(code: String) = json.encodeToString(ErrorEnvelopeDto(ErrorEnvelopeDto.ErrorDto(code)))

    private fun now() = System.currentTimeMillis()

    private fun decode(text: String): String = URLDecoder.decode(text, Charsets.UTF_8)

    private fun token() =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))

    private fun handle(ex: HttpExchange) {
        try {
            val call = Call(ex)
            if (call.on("GET", "v1", "stream")) return stream(call)
            val reply = try {
                synchronized(lock) {
                    val now = now()
                    holds.values.removeIf { it.expiresAt <= now }
                    sessions.values.forEach { it.advance(now, stepMillis) }
                    route(call)
                }
            } catch (e: GatewayError) {
                Reply(e.status, envelope(e.code))
            } catch (e: Exception) {
                e.printStackTrace()
                Reply(500, envelope("gateway.internal"))
            }
            println("[gateway] ${call.method} ${ex.requestURI} -> ${reply.status}")
            val bytes = reply.body.encodeToByteArray()
            ex.responseHeaders.set("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
        } finally {
            ex.close()
        }
    }

    private fun route(c: Call): Reply = when {
        c.on("GET", "v1", "config") -> config(c)
        c.on("POST", "v1", "auth", "otp", "request") -> requestOtp(c)
        c.on("POST", "v1", "auth", "otp", "verify") -> verifyOtp(c)
        c.on("POST", "v1", "auth", "login") -> login(c)
        c.on("POST", "v1", "auth", "oauth", "google", "mobile") -> google(c)
        c.on("POST", "v1", "auth", "token", "refresh") -> refresh(c)
        c.on("POST", "v1", "auth", "account", "delete") -> deleteAccount(c)
        c.on("GET", "v1", "users", "me") -> ok(c.user().toDto())
        c.on("POST", "v1", "users", "me", "profile") -> updateProfile(c)
        c.on("POST", "v1", "users", "me", "devices") -> registerDevice(c)
        c.on("GET", "v1", "stations") -> stations(c)
        c.on("GET", "v1", "stations", "*") -> ok(station(c.path[2]).toDetail(c::availability))
        c.on("GET", "v1", "stations", "*", "tariffs") ->
            ok(StationTariffsDto(station(c.path[2]).connectors.map { ConnectorTariffEntryDto(it.id, it.tariff()) }))
        c.on("GET", "v1", "connectors", "*") ->
            connectors[c.path[2]]?.let { ok(it.toDto(c.availability(it))) } ?: fail(404, "infra.not_found")
        c.on("GET", "v1", "sessions", "active") ->
            ok(ActiveSessionsDto(sessionsOf(c.user()).filter { it.state !in FINAL }.map { it.toDto(now()) }))
        c.on("POST", "v1", "sessions") -> startSession(c)
        c.on("GET", "v1", "sessions") -> history(c)
        c.on("GET", "v1", "sessions", "*") -> ok(session(c.user(), c.path[2]).toDto(now()))
        c.on("POST", "v1", "sessions", "*", "stop") -> stopSession(c)
        c.on("GET", "v1", "sessions", "*", "payments") ->
            ok(SessionPaymentsDto(listOf(session(c.user(), c.path[2]).payment(now()))))
        c.on("GET", "v1", "sessions", "*", "receipt") ->
            ok(session(c.user(), c.path[2]).receipt(now()) ?: fail(404, "charging.not_found"))
        c.on("GET", "v1", "payment-methods") ->
            ok(PaymentMethodsDto(c.user().cards.sortedByDescending { it.isDefault }.map { it.toDto() }))
        c.on("DELETE", "v1", "payment-methods", "*") -> deleteCard(c)
        c.on("PUT", "v1", "payment-methods", "*", "default") -> setDefaultCard(c)
        c.on("POST", "v1", "payment-methods", "automatic-enrollments") -> enroll(c)
        c.on("GET", "v1", "payment-methods", "automatic-enrollments", "*") -> enrollmentStatus(c)
        c.on("GET", "bank", "enrollments", "*") -> bankPage(c)
        c.on("GET", "v1", "reservations") ->
            ok(ReservationsDto(holds.values.filter { it.userId == c.user().id }.map { it.toDto() }))
        c.on("POST", "v1", "reservations") -> reserve(c)
        c.on("DELETE", "v1", "reservations", "*") -> cancelReservation(c)
        else -> fail(404, "gateway.route_not_found")
    }

    // ---- config, identity, users ----

    /** The platform's minimum version (1 until set) and the latest, never below the minimum. */
    private fun config(c: Call): Reply {
        val platform = c.query["platform"]?.takeIf { it.isNotBlank() } ?: fail(400, "gateway.invalid_request")
        val min = minVersions[platform] ?: 1
        return ok(AppConfigDto(min, maxOf(min, LATEST_VERSION_CODE), null))
    }

    private fun accountBy(login: String) =
        accounts.values.firstOrNull { it.phone == login || it.email.isNotBlank() && it.email.equals(login, true) }

    private fun newAccount(email: String, phone: String) =
        Account("u-${UUID.randomUUID()}", email, phone).also { accounts[it.id] = it }

    private fun issueTokens(a: Account): Reply {
        val access = token()
        val refresh = token()
        accessTokens[access] = a.id to now() + accessTokenSeconds * 1000
        refreshTokens[refresh] = a.id
        return ok(TokenResponseDto(access, refresh, accessTokenSeconds, a.emailVerified))
    }

    private fun requestOtp(c: Call): Reply {
        val phone = c.read<OtpRequestDto>().phone
        if (!phone.matches(Regex("\\+[1-9][0-9]{7,14}"))) fail(400, "identity.invalid_phone")
        val code = "%06d".format(random.nextInt(1_000_000))
        otps[phone] = code to now() + 5 * 60_000
        println("[gateway] OTP for $phone: $code")
        return noContent
    }

    private fun verifyOtp(c: Call): Reply {
        val body = c.read<OtpVerifyDto>()
        val sent = otps[body.phone]
        if (sent == null || sent.second <= now() || sent.first != body.code.trim()) fail(400, "identity.otp_invalid")
        otps.remove(body.phone)
        val account = accountBy(body.phone) ?: newAccount("", body.phone)
        return issueTokens(account)
    }

    private fun login(c: Call): Reply {
        val body = c.read<LoginRequestDto>()
        val account = accountBy(body.email.trim())?.takeIf { it.password != null && it.password == body.password }
            ?: fail(401, "identity.invalid_credentials")
        return issueTokens(account)
    }

    /** Any non-blank authorization code signs in the one Google account, created on first use. */
    private fun google(c: Call): Reply {
        if (c.read<OauthMobileRequestDto>().authorizationCode.isBlank()) fail(400, "identity.invalid_grant")
        val account = accountBy(GOOGLE_EMAIL) ?: newAccount(GOOGLE_EMAIL, "")
        return issueTokens(account)
    }

    private fun refresh(c: Call): Reply {
        val userId = refreshTokens.remove(c.read<RefreshRequestDto>().refreshToken)
        val account = userId?.let { accounts[it] } ?: fail(401, "identity.unauthorized")
        return issueTokens(account)
    }

    private fun deleteAccount(c: Call): Reply {
        val user = c.user()
        if (refreshTokens[c.read<RefreshRequestDto>().refreshToken] != user.id) fail(400, "identity.unauthorized")
        accounts.remove(user.id)
        accessTokens.values.removeIf { it.first == user.id }
        refreshTokens.values.removeIf { it == user.id }
        holds.values.removeIf { it.userId == user.id }
        return noContent
    }

    private fun Account.toDto() = UserDto(firstName, lastName, email, phone)

    private fun updateProfile(c: Call): Reply {
        val user = c.user()
        return c.once(user) {
            val body = c.read<UpdateProfileRequestDto>()
            body.firstName?.let { user.firstName = it.trim() }
            body.lastName?.let { user.lastName = it.trim() }
            body.locale?.let { user.locale = it }
            ok(SagaAcceptedDto(UUID.randomUUID().toString()), 202)
        }
    }

    private fun registerDevice(c: Call): Reply {
        val user = c.user()
        return c.once(user) {
            val body = c.read<RegisterDeviceRequestDto>()
            if (body.token.isBlank()) fail(400, "gateway.invalid_request")
            user.devices[body.token] = body.platform
            noContent
        }
    }

    // ---- stations ----

    /**
     * A connector's live availability as [viewer] sees it: charging while a session holds it,
     * reserved while held for someone else (any hold, without a [viewer]).
     */
    private fun availability(c: SeedConnector, viewer: Account? = null) = when {
        sessions.values.any { it.connector === c && it.live } -> "charging"
        holds.values.any { it.connectorId == c.id && it.userId != viewer?.id } -> "reserved"
        else -> c.baseAvailability
    }

    private fun station(id: String) = STATIONS.firstOrNull { it.id == id } ?: fail(404, "infra.not_found")

    private fun stations(c: Call): Reply {
        val bbox = c.query["bbox"]?.split(',')?.map { it.trim().toDoubleOrNull() ?: Double.NaN }
        if (bbox != null && (bbox.size != 4 || bbox.any { it.isNaN() })) fail(400, "gateway.invalid_request")
        val types = c.query["connector_types"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val power = c.query["power"]?.toIntOrNull()
        val all = STATIONS.filter { it.matches(bbox, types, power, c.query["availability"], c::availability) }
        val (page, next) = page(all, c, 50, 200)
        return ok(StationListDto(page.map { it.toMarker(c::availability) }, next))
    }

    /** One page of [items] from the query's `cursor` (an offset) and `limit`, with the next cursor. */
    private fun <T> page(items: List<T>, c: Call, default: Int, max: Int): Pair<List<T>, String?> {
        val from = c.query["cursor"]?.toIntOrNull()?.coerceIn(0, items.size) ?: 0
        val limit = (c.query["limit"]?.toIntOrNull() ?: default).coerceIn(1, max)
        val to = minOf(items.size, from + limit)
        return items.subList(from, to) to to.takeIf { it < items.size }?.toString()
    }

    // ---- charging ----

    private fun sessionsOf(user: Account) = sessions.values.filter { it.userId == user.id }

    private fun session(user: Account, id: String) =
        sessions[id]?.takeIf { it.userId == user.id } ?: fail(404, "charging.not_found")

    private fun startSession(c: Call): Reply {
        val user = c.user()
        return c.once(user) {
            val connector = connectors[c.read<StartSessionRequestDto>().connectorId]
                ?: fail(422, "charging.connector_unresolvable")
            val card = user.defaultCard ?: fail(402, "billing.no_payment_method")
            val ownHold = holds.values.firstOrNull { it.connectorId == connector.id && it.userId == user.id }
            when (ownHold?.let { "available" } ?: availability(connector)) {
                "available", "preparing" -> Unit
                "offline" -> fail(409, "charger.remote_start_rejected")
                else -> fail(409, "charging.connector_busy")
            }
            ownHold?.let { holds.remove(it.id) }
            val id = UUID.randomUUID().toString()
            val s = ChargeSession(id, "tx-${++txCounter}", user.id, connector, card, holdMinor, now(), speed)
            sessions[s.id] = s
            ok(SagaAcceptedDto(s.id), 202)
        }
    }

    private fun stopSession(c: Call): Reply {
        val user = c.user()
        return c.once(user) {
            val s = session(user, c.path[2])
            s.stop(now(), "rider")
            ok(SagaAcceptedDto(s.id), 202)
        }
    }

    /** History, newest first, filtered by `status` and by start time in [`from`, `to`). */
    private fun history(c: Call): Reply {
        fun time(key: String) = c.query[key]?.let {
            runCatching { OffsetDateTime.parse(it.replace(' ', '+')).toInstant().toEpochMilli() }
                .getOrElse { fail(400, "gateway.invalid_request") }
        }
        val from = time("from") ?: Long.MIN_VALUE
        val to = time("to") ?: Long.MAX_VALUE
        val status = c.query["status"]?.takeIf { it.isNotBlank() }
        val all = sessionsOf(c.user()).sortedByDescending { it.createdAt }
            .filter { status == null || it.state.equals(status, true) }
            .filter { (it.startedAt ?: it.createdAt) in from until to }
        val (page, next) = page(all, c, 20, 100)
        return ok(SessionPageDto(page.map { it.toDto(now()) }, next))
    }

    /** Serves `GET /v1/stream?topics=sessions.{id}`: the session's events until it settles or fails. */
    private fun stream(c: Call) {
        val ex = c.ex
        val s = try {
            synchronized(lock) {
                val user = c.user()
                val topic = c.query["topics"].orEmpty()
                if (!topic.startsWith("sessions.")) fail(400, "gateway.invalid_request")
                session(user, topic.removePrefix("sessions."))
            }
        } catch (e: GatewayError) {
            val bytes = envelope(e.code).encodeToByteArray()
            ex.responseHeaders.set("Content-Type", "application/json")
            ex.sendResponseHeaders(e.status, bytes.size.toLong())
            ex.responseBody.write(bytes)
            return
        }
        println("[gateway] stream of session ${s.id} opened")
        ex.responseHeaders.set("Content-Type", "text/event-stream")
        ex.responseHeaders.set("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        out.flush()
        var sentStarted = false
        var sentEnded = false
        var done = false
        try {
            while (!done) {
                val events = mutableListOf<Pair<String, String>>()
                synchronized(lock) {
                    val now = now()
                    s.advance(now, stepMillis)
                    if (s.state == "failed") {
                        val failed = SessionFailedDto(s.stopReason.orEmpty(), s.errorCode.orEmpty())
                        events += EVT_SESSION_FAILED to json.encodeToString(failed)
                        done = true
                    } else if (s.startedAt != null) {
                        if (!sentStarted) events += EVT_SESSION_STARTED to json.encodeToString(s.started())
                        if (s.state == "active" || s.state == "stopping") {
                            events += EVT_SESSION_SAMPLE to json.encodeToString(s.sample(now))
                        }
                        if (s.endedAt != null && !sentEnded) {
                            events += EVT_SESSION_ENDED to json.encodeToString(s.ended(now))
                        }
                        if (s.state == "settled") {
                            events += EVT_SESSION_COMPLETED to json.encodeToString(s.completed(now))
                            done = true
                        }
                        sentStarted = true
                        sentEnded = s.endedAt != null
                    }
                }
                // A comment line when there is nothing to say, so a gone client is noticed.
                val text = if (events.isEmpty()) ":\n\n"
                else events.joinToString("") { "event: ${it.first}\ndata: ${it.second}\n\n" }
                out.write(text.encodeToByteArray())
                out.flush()
                if (!done) Thread.sleep(sampleMillis)
            }
        } catch (_: Exception) {
            // The client went away or the stand-in is stopping.
        }
        println("[gateway] stream of session ${s.id} closed")
    }

    // ---- billing ----

    private fun card(user: Account, id: String) =
        user.cards.firstOrNull { it.id == id } ?: fail(404, "billing.payment_method_not_found")

    private fun deleteCard(c: Call): Reply {
        val user = c.user()
        val card = card(user, c.path[2])
        user.cards.remove(card)
        if (card.isDefault) user.cards.firstOrNull()?.isDefault = true
        return noContent
    }

    private fun setDefaultCard(c: Call): Reply {
        val user = c.user()
        val card = card(user, c.path[2])
        user.cards.forEach { it.isDefault = it === card }
        return noContent
    }

    private fun enroll(c: Call): Reply {
        val user = c.user()
        return c.once(user) {
            if (!c.read<CardEnrollmentRequestDto>().consentAccepted) fail(400, "gateway.invalid_request")
            val e = Enrollment(UUID.randomUUID().toString(), user.id).also { enrollments[it.id] = it }
            val bankPage = "${baseUrl}bank/enrollments/${e.id}"
            ok(CardEnrollmentAcceptedDto(e.id, UUID.randomUUID().toString(), bankPage, ENROLLMENT_MINOR, "GEL"), 202)
        }
    }

    private fun enrollmentStatus(c: Call): Reply {
        val e = enrollments[c.path[3]]?.takeIf { it.userId == c.user().id } ?: fail(404, "billing.enrollment_not_found")
        val amount = ENROLLMENT_MINOR.takeIf { e.state == "ready" }
        return ok(CardEnrollmentStatusDto(e.state, amount, "GEL", e.failureCode))
    }

    /**
     * The bank's card page, opened by the app in a browser tab: a visit approves the card, or
     * declines it with `?result=declined`. The approved card becomes the default when there is none.
     */
    private fun bankPage(c: Call): Reply {
        val e = enrollments[c.path[2]] ?: return Reply(404, "<p>Unknown enrollment.</p>", "text/html")
        val user = accounts[e.userId]
        if (e.state == "pending" && user != null) {
            if (c.query["result"] == "declined") {
                e.state = "failed"
                e.failureCode = "billing.card_declined"
            } else {
                e.state = "ready"
                val pan = "411111******" + "%04d".format(random.nextInt(10_000))
                user.cards += Card(UUID.randomUUID().toString(), pan, "visa", user.defaultCard == null, now())
            }
        }
        val text = if (e.state == "ready") "Card saved." else "Card declined."
        return Reply(200, "<html><body><p>$text You can return to the app.</p></body></html>", "text/html")
    }

    // ---- reservations ----

    private fun Hold.toDto() = ReservationDto(id, connectorId, iso(expiresAt), iso(createdAt))

    private fun reserve(c: Call): Reply {
        val user = c.user()
        return c.once(user) {
            val connector = connectors[c.read<CreateReservationRequestDto>().connectorId] ?: fail(404, "infra.not_found")
            if (user.defaultCard == null) fail(402, "billing.no_payment_method")
            if (availability(connector) != "available") fail(409, "charging.connector_busy")
            val now = now()
            val hold = Hold(UUID.randomUUID().toString(), user.id, connector.id, now, now + reservationMillis)
            holds[hold.id] = hold
            ok(SagaAcceptedDto(hold.id), 202)
        }
    }

    private fun cancelReservation(c: Call): Reply {
        val user = c.user()
        return c.once(user) {
            holds[c.path[2]]?.takeIf { it.userId == user.id } ?: fail(404, "infra.not_found")
            holds.remove(c.path[2])
            noContent
        }
    }

    companion object {
        /** The test account's email. */
        const val TEST_EMAIL = "driver@ev-test.example"

        /** The test account's password. */
        const val TEST_PASSWORD = "charge-me-2024"

        /** The test account's phone number. */
        const val TEST_PHONE = "+995555000111"

        /** Email of the account every Google sign-in uses. */
        const val GOOGLE_EMAIL = "google.driver@ev-test.example"

        /** The newest app version code the stand-in knows of: the app's own. */
        const val LATEST_VERSION_CODE = 3

        /** The IPv4 loopback address the stand-in binds and its [baseUrl] names. */
        private const val LOOPBACK = "127.0.0.1"

        /** Session states after which nothing changes. */
        private val FINAL = setOf("settled", "failed")

        /** Verification amount the bank authorizes when a card is enrolled, in tetri. */
        const val ENROLLMENT_MINOR = 100L
    }
}

/** Starts the stand-in on the port given as the first argument (8080 by default) and prints its address. */
fun main(args: Array<String>) {
    val gateway = GatewayStandIn(args.firstOrNull()?.toIntOrNull() ?: 8080).start()
    println("Gateway stand-in listening on ${gateway.baseUrl}")
    with(GatewayStandIn) { println("Test account: $TEST_EMAIL / $TEST_PASSWORD, phone $TEST_PHONE") }
}
