// Stand-in for the app's backend REST API (Prefs.server + "/api/v1"), which can't be had here. Written from the calls
// in Api.kt: the same paths, methods and JSON fields; errors as {"error": code[, "message"]} with the codes Ui.friendly
// maps. It keeps everything in memory and answers from what it stored; what it would e-mail (codes, invites) it prints.
// It can't reach the billing store, so a purchase it is asked to verify leaves the account unpaid.
// Start: stubs.backend.BackendKt [port] (default 8080); it listens on 127.0.0.1 only.
package stubs.backend

import br.lorbevex.app.EXTRA_PIDS
import br.lorbevex.app.PID_TABLE
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/** An API error: HTTP [status], the code in `error`, an optional human [msg] in `message`, and extra fields. */
internal class Fail(val status: Int, val code: String, val msg: String? = null, val extra: JSONObject? = null) : Exception(code)

internal class Req(val q: Map<String, String>, val body: JSONObject, val p: List<String>, val me: User?, val token: String?, val base: String) {
    val u: User get() = me!!
    val uid: String get() = me!!.id
    fun str(k: String): String = body.optString(k).trim().ifEmpty { throw Fail(400, "invalid_body", "body/$k is required") }
    fun opt(k: String): String? = if (body.isNull(k)) null else body.optString(k).trim().ifEmpty { null }
}

internal class User(val id: String, var email: String, var name: String?) {
    var salt = ByteArray(0); var hash = ""
    var verified = false; var terms = false; var photo: ByteArray? = null
    var code: Code? = null; var mailedAt = 0L
    val created = now()
    val label get() = name ?: email.substringBefore('@')
}
internal class Code(val value: String, val until: Long) { var tries = 0 }
internal class Mcp(val id: String, val user: String, val label: String, val token: String) { val created = now(); val expires = created + 90 * DAY }
internal class Vehicle(val id: String, var name: String, var profile: String) {
    var make: String? = null; var model: String? = null; var year: Int? = null; var plate: String? = null
    var protocol: String? = null; var pids = JSONArray(); var drivetrain: JSONObject? = null; var shift: JSONObject? = null
    var anchor: Double? = null
    val members = LinkedHashMap<String, String>()
    /** user id → key → private Mode 22 definition. */
    val pidDefs = HashMap<String, LinkedHashMap<String, JSONObject>>()
}
internal class Trip(val id: String, var vehicle: String, val driver: String, val device: String) {
    val started = now(); var ended: Long? = null; var name: String? = null
    val samples = ArrayList<JSONObject>(); val dtcs = ArrayList<JSONObject>(); var canBytes = 0L
}
internal class Device(val serial: String, val code: String) { var owner: String? = null; var linkedAt: Long? = null }
internal class Lap(val user: String, val car: String, val src: String, val ms: Long, val sectors: List<Long>, val shared: Boolean)
internal class Track(val id: String, val owner: String) {
    var geo = JSONObject(); var rev = 0; var visibility = "local"
    var city: String? = null; var state: String? = null; var description: String? = null; var invite: String? = null
    val received = HashSet<String>(); val laps = ArrayList<Lap>(); val presence = HashMap<String, JSONObject>()
}
internal class Def(val id: String, val owner: String, var listing: JSONObject, var visibility: String) {
    var status = "active"
    val versions = ArrayList<JSONObject>()
    val installs = HashMap<String, Int>(); val access = LinkedHashSet<String>(); val reports = HashMap<String, String>()
    val latest get() = versions.last().getJSONObject("definition")
}
internal class Invite(val kind: String, val target: String, val until: Long)
/** A definition check: errors as (path, message), warnings, and the definition (DBC converted) when there are no errors. */
internal class Check { val errors = ArrayList<Pair<String, String>>(); val warnings = ArrayList<String>(); var def: JSONObject? = null
    fun err(path: String, m: String) { errors += path to m } }

private const val DAY = 86_400_000L
private const val TRIP_MAX = 50_000
private const val VEHICLE_LIMIT = 5
private const val MCP_LIMIT = 5
private const val SCAN_MAX = 200_000
private fun now() = System.currentTimeMillis()
private val rnd = SecureRandom()
private fun hex(n: Int) = ByteArray(n).also(rnd::nextBytes).joinToString("") { "%02x".format(it) }
private fun digits(n: Int) = (1..n).map { rnd.nextInt(10) }.joinToString("")
private fun id() = UUID.randomUUID().toString()
private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
private val PLATE = Regex("^[A-Z]{3}[0-9][A-Z0-9][0-9]{2}$")
private val KEY = Regex("^[a-z][a-z0-9_]{0,19}$")
private val SERIAL = Regex("^(CORE|TRC)-[0-9]{2}-[0-9A-F]{8,16}$")
private fun sha(salt: ByteArray, pw: String) = MessageDigest.getInstance("SHA-256").run { update(salt); digest(pw.toByteArray()) }
    .joinToString("") { "%02x".format(it) }
private fun plateOf(raw: String?) = raw?.uppercase()?.replace("-", "")?.replace(" ", "")?.ifEmpty { null }
private fun km(a: JSONObject, lat: Double, lon: Double): Double {
    val la1 = Math.toRadians(a.getDouble("lat")); val la2 = Math.toRadians(lat)
    val s1 = sin((la2 - la1) / 2); val s2 = sin(Math.toRadians(lon - a.getDouble("lon")) / 2)
    return 12742.0 * asin(sqrt(s1 * s1 + cos(la1) * cos(la2) * s2 * s2))
}
private fun num(o: JSONObject, k: String): Double? = (o.opt(k) as? Number)?.toDouble()?.takeIf { it.isFinite() }
private fun badBody(m: String): Nothing = throw Fail(400, "invalid_body", m)
private fun nf(): Nothing = throw Fail(404, "not_found")
private fun checkPassword(pw: String) { if (pw.length < 8) badBody("body/password must NOT have fewer than 8 characters") }

/** [expr]'s tokens (numbers, names, + - * / and parentheses, as the dashboard cards write it) over a sample's fields [v]. */
private fun calc(expr: List<String>, v: Map<String, Double>): Double? {
    var p = 0
    fun bad(): Nothing = throw Fail(400, "invalid_expression")
    fun chain(ops: String, next: () -> Double?): Double? {
        var a = next()
        while (expr.getOrNull(p)?.let { it.length == 1 && it in ops } == true) {
            val op = expr[p++]; val b = next()
            a = if (a == null || b == null) null else when (op) { "+" -> a + b; "-" -> a - b; "*" -> a * b; else -> if (b != 0.0) a / b else null }
        }
        return a
    }
    lateinit var sum: () -> Double?
    fun atom(): Double? {
        val x = expr.getOrNull(p++) ?: bad()
        return when {
            x == "(" -> sum().also { if (expr.getOrNull(p++) != ")") bad() }
            x == "-" -> atom()?.let { -it }
            x[0].isDigit() -> x.toDouble()
            x[0] in 'a'..'z' -> v[x]
            else -> bad()
        }
    }
    sum = { chain("+-") { chain("*/") { atom() } } }
    return sum().also { if (p != expr.size) bad() }
}

class Backend {
    private class Route(val method: String, val rx: Regex, val auth: Boolean, val h: (Req) -> Any?)
    private val routes = ArrayList<Route>()
    private var server: HttpServer? = null
    /** The proxy in front with the API process down: every call gets the proxy's HTML 502 page. */
    @Volatile var down = false
    /** What it would e-mail, as (address, text); also printed. */
    val mails = ArrayList<Pair<String, String>>()

    private val users = LinkedHashMap<String, User>()
    private val sessions = HashMap<String, String>()
    private val mcps = LinkedHashMap<String, Mcp>()
    private val resets = HashMap<String, Code>()
    private val vehicles = LinkedHashMap<String, Vehicle>()
    private val trips = LinkedHashMap<String, Trip>()
    private val devices = LinkedHashMap<String, Device>()
    private val tracks = LinkedHashMap<String, Track>()
    private val defs = LinkedHashMap<String, Def>()
    private val invites = HashMap<String, Invite>()
    private val overlays = HashMap<String, JSONObject>()
    /** Profiles the app names (generic OBD-II, programmable injection, the two presets in Pids.kt). */
    private val profiles = linkedMapOf("generic" to "Genérico (OBD-II)", "tuned_generic" to "Injeção programável",
        "vectra_gls_99" to "Chevrolet Vectra GLS 1999", "ka_xr_2001" to "Ford Ka XR 2001")
    private val legal = mapOf("privacy" to listOf("Política de Privacidade", "Privacy Policy", "Política de Privacidad"),
        "terms" to listOf("Termos de Uso", "Terms of Use", "Términos de Uso"))

    /** Starts listening on 127.0.0.1:[port] (0 = a free port) and returns the port. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend").apply { isDaemon = true } }
        s.createContext("/") { handle(it) }
        s.start(); server = s
        return s.address.port
    }

    fun stop() { server?.stop(0); server = null }

    /** The app release it offers (version code, name, APK); at first the build's own, with no APK. */
    private var release = Triple(1, "1.1", ByteArray(0))

    /** Publishes a release of the app: GET /app/android names it and serves its [apk]. */
    fun publish(versionCode: Int, versionName: String, apk: ByteArray) = synchronized(this) { release = Triple(versionCode, versionName, apk) }

    /** Registers a device as made, with its activation code, and prints both as its label does. */
    fun manufacture(core: Boolean): Pair<String, String> {
        val d = Device((if (core) "CORE" else "TRC") + "-01-" + hex(4).uppercase(), hex(6).uppercase())
        synchronized(this) { devices[d.serial] = d }
        println("[factory] ${d.serial} activation code ${d.code}")
        return d.serial to d.code
    }

    private fun on(method: String, path: String, auth: Boolean = true, h: (Req) -> Any?) {
        routes += Route(method, Regex(path.replace("{}", "([^/]+)")), auth, h)
    }

    private fun handle(ex: HttpExchange) {
        var status = 200; var type = "application/json"
        val out: ByteArray = try {
            if (down) throw IllegalStateException("down")
            val path = ex.requestURI.rawPath
            if (!path.startsWith("/api/v1/")) nf()
            val sub = path.removePrefix("/api/v1")
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrElse { badBody("body") }
            val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val base = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1")
            val res = synchronized(this) {
                val (route, m) = routes.firstNotNullOfOrNull { r -> if (r.method == ex.requestMethod) r.rx.matchEntire(sub)?.let { r to it } else null }
                    ?: nf()
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
                val me = if (route.auth) sessions[token]?.let { users[it] } ?: throw Fail(401, "unauthorized") else null
                route.h(Req(q, body, m.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }, me, token, base))
            }
            when (res) {
                is ByteArray -> { type = "image/jpeg"; res }
                null -> "{\"ok\":true}".toByteArray()
                else -> res.toString().toByteArray()
            }
        } catch (f: Fail) {
            status = f.status
            (f.extra ?: JSONObject()).put("error", f.code).put("message", f.msg).toString().toByteArray()
        } catch (e: Exception) {
            if (!down) e.printStackTrace()
            status = if (down) 502 else 500; type = "text/html"
            val title = if (down) "502 Bad Gateway" else "500 Internal Server Error"
            "<html><head><title>$title</title></head><body><h1>$title</h1></body></html>".toByteArray()
        }
        ex.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(status, if (out.isEmpty()) -1 else out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }


    private fun mail(to: String, text: String) { mails += to to text; println("[mail to $to] $text") }
    private fun session(u: User) = hex(24).also { sessions[it] = u.id }
    private fun setPassword(u: User, pw: String) { u.salt = ByteArray(16).also(rnd::nextBytes); u.hash = sha(u.salt, pw) }
    private fun sendCode(u: User) {
        u.code = Code(digits(6), now() + 15 * 60_000); u.mailedAt = now()
        mail(u.email, "Seu código de verificação: ${u.code!!.value}")
    }
    /** Checks [given] against [c]: expired, too many tries, or wrong each answer with their code. */
    private fun useCode(c: Code?, given: String) {
        if (c == null || c.until < now()) throw Fail(400, "code_expired")
        if (c.tries >= 5) throw Fail(429, "too_many_attempts")
        if (c.value != given.trim()) { c.tries++; throw Fail(400, "wrong_code") }
    }
    private fun invite(kind: String, target: String, days: Int): String {
        val abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val code = (1..8).map { abc[rnd.nextInt(abc.length)] }.joinToString("")
        invites[code] = Invite(kind, target, now() + days * DAY)
        return code
    }
    private fun redeem(kind: String, code: String): String {
        val i = invites[code.trim().uppercase()]
        if (i == null || i.kind != kind || i.until < now()) throw Fail(404, "invalid_code")
        return i.target
    }

    private fun meJson(u: User) = JSONObject().put("id", u.id).put("email", u.email).put("name", u.name)
        .put("has_photo", u.photo != null).put("terms_accepted", u.terms)
        .put("email_verification_required", true).put("email_verified", u.verified)
    private fun sub(u: User) = JSONObject().put("plan", "free").put("entitled", false).put("status", "none")
        .put("auto_renewing", false).put("retention_days", 15).put("billing_available", true).put("pro", false).put("pro_devices", 0)
    private fun device(d: Device, me: String) = JSONObject().put("serial", d.serial).put("kind", if (d.serial.startsWith("CORE-")) "core" else "trace")
        .put("status", when (d.owner) { null -> "free"; me -> "mine"; else -> "other_account" }).put("linked_at", if (d.owner == me) d.linkedAt else null)
    private fun serial(r: Req) = r.p[0].trim().uppercase().takeIf { SERIAL.matches(it) } ?: throw Fail(400, "invalid_serial")

    private fun veh(r: Req, owner: Boolean = false): Vehicle {
        val v = vehicles[r.p[0]]?.takeIf { r.uid in it.members } ?: nf()
        if (owner && v.members[r.uid] != "owner") throw Fail(403, "forbidden")
        return v
    }
    private fun vjson(v: Vehicle, me: String) = JSONObject().put("id", v.id).put("name", v.name).put("profile", v.profile)
        .put("make", v.make).put("model", v.model).put("year", v.year).put("obd_protocol", v.protocol).put("plate", v.plate)
        .put("role", v.members[me]).put("members", v.members.size)
        .put("other_account", v.plate != null && vehicles.values.any { it.plate == v.plate && me !in it.members })
        .put("drivetrain", v.drivetrain).put("shift", v.shift).put("gear_anchor", v.anchor)
        .put("merge_into", JSONArray(vehicles.values.filter { v.plate != null && it !== v && it.plate == v.plate && me in it.members && v.members[me] == "owner" }
            .map { idName(it) }))
    private fun idName(v: Vehicle) = JSONObject().put("id", v.id).put("name", v.name)
    private fun setPlate(v: Vehicle?, raw: String?, me: String): String? {
        val p = plateOf(raw) ?: return null
        if (!PLATE.matches(p)) throw Fail(400, "invalid_plate")
        if (vehicles.values.any { it !== v && it.plate == p && me in it.members }) throw Fail(409, "plate_in_use")
        return p
    }
    private fun year(o: JSONObject): Int? = if (o.isNull("year")) null else (o.opt("year") as? Number)?.toInt()
        ?.takeIf { it in 1900..2100 } ?: badBody("body/year")

    private fun trip(r: Req): Trip = trips[r.p[0]]?.takeIf { vehicles[it.vehicle]?.members?.containsKey(r.uid) == true } ?: nf()
    private fun tjson(t: Trip) = JSONObject().put("id", t.id).put("started_at", t.started).put("ended_at", t.ended)
        .put("last_sample_at", t.samples.lastOrNull()?.getLong("t")).put("driver", users[t.driver]?.label).put("name", t.name)
    private fun seconds(t: Trip) = if (t.samples.size < 2) 0L else (t.samples.last().getLong("t") - t.samples.first().getLong("t")) / 1000
    private fun myTrips(me: String) = trips.values.filter { vehicles[it.vehicle]?.members?.containsKey(me) == true }
    private fun sample(o: JSONObject?): JSONObject {
        val t = (o ?: throw Fail(400, "invalid_time")).opt("t").let { it as? Number }?.toLong() ?: throw Fail(400, "invalid_time")
        if (t < 946_684_800_000L || t > now() + DAY) throw Fail(400, "invalid_time")
        val pids = JSONObject()
        o.optJSONObject("pids")?.let { p -> p.keys().forEach { k -> num(p, k)?.let { pids.put(k, it) } } }
        return JSONObject().put("t", t).put("lat", num(o, "lat")).put("lon", num(o, "lon")).put("spd", num(o, "spd")).put("pids", pids)
    }
    private fun vars(s: JSONObject): Map<String, Double> {
        val m = HashMap<String, Double>(); val p = s.getJSONObject("pids")
        p.keys().forEach { m[it] = p.getDouble(it) }
        // The GPS speed, which the app also reads as gps_speed.
        num(s, "spd")?.let { m["spd"] = it; m["gps_speed"] = it }
        return m
    }

    private fun track(r: Req): Track = tracks[r.p[0]]?.takeIf { it.owner == r.uid || r.uid in it.received || it.visibility == "public" }
        ?: nf()
    private fun trackJson(t: Track, me: String, km: Double? = null) = JSONObject(t.geo.toString()).put("id", t.id).put("rev", t.rev)
        .put("visibility", t.visibility).put("mine", t.owner == me).put("city", t.city).put("state", t.state).put("description", t.description)
        .put("invite_code", t.invite.takeIf { t.owner == me || me in t.received }).put("owner", users[t.owner]?.label ?: "")
        .put("laps", t.laps.size).put("km", km)

    private fun def(r: Req, owner: Boolean = false): Def {
        val d = defs[r.p[0]]?.takeIf { it.status != "deleted" && (it.owner == r.uid || r.uid in it.access || it.visibility == "public") }
            ?: nf()
        if (owner && d.owner != r.uid) throw Fail(403, "forbidden")
        return d
    }
    private fun defJson(d: Def, me: String) = JSONObject(d.listing.toString()).put("id", d.id).put("owner_name", users[d.owner]?.label ?: "")
        .put("signal_count", d.latest.getJSONArray("signals").length()).put("latest_version", d.versions.size)
        .put("installs", d.installs.size).put("visibility", d.visibility).put("status", d.status)
        .put("role", if (d.owner == me) "owner" else if (me in d.access) "shared" else null)

    /** Reads the source a call sends (a JSON definition, or DBC text with optional can_ids) and checks it. */
    private fun check(b: JSONObject): Check {
        val c = Check()
        val raw = when {
            b.has("definition") -> b.optJSONObject("definition") ?: null.also { c.err("definition", "deve ser objeto") }
            b.has("dbc") -> fromDbc(b.optString("dbc"), b.optJSONArray("can_ids")?.let { a -> (0 until a.length()).map { a.optInt(it) }.toSet() }.orEmpty(), c)
            else -> null.also { c.err("", "envie uma definição ou um DBC") }
        }
        if (raw != null) validate(raw, c)
        if (c.errors.isEmpty()) c.def = raw
        return c
    }

    private fun errs(c: Check) = JSONArray(c.errors.map { JSONObject().put("path", it.first).put("message", it.second) })
    private val SIG_KEYS = listOf("key", "label", "can_id", "extended", "start_bit", "length", "byte_order", "signed",
        "factor", "offset", "unit", "min", "max", "mux")

    /** Checks a definition as the app reads it: format 1, 1 to 64 signals, known fields, each field within 64 bits. */
    private fun validate(d: JSONObject, c: Check) {
        fun int(o: JSONObject, k: String, p: String, min: Long, max: Long): Int? {
            val v = o.opt(k)
            if ((v !is Int && v !is Long) || (v as Number).toLong() !in min..max) { c.err("$p.$k", "inteiro fora da faixa"); return null }
            return v.toInt()
        }
        fun dbl(o: JSONObject, k: String, p: String, lim: Double) { if (o.has(k) && (num(o, k)?.let { abs(it) <= lim } != true)) c.err("$p.$k", "número fora da faixa") }
        fun order(o: JSONObject, p: String): Boolean? = when (o.opt("byte_order")) { "intel" -> true; "motorola" -> false
            else -> null.also { c.err("$p.byte_order", "deve ser intel ou motorola") } }
        fun bool(o: JSONObject, k: String, p: String) { if (o.has(k) && o.opt(k) !is Boolean) c.err("$p.$k", "deve ser verdadeiro/falso") }
        fun text(o: JSONObject, k: String, p: String, max: Int) { if (o.has(k) && (o.opt(k) as? String)?.let { it.length <= max } != true) c.err("$p.$k", "texto inválido") }
        fun fits(o: JSONObject, p: String) {
            val sb = int(o, "start_bit", p, 0, 63); val len = int(o, "length", p, 1, 64); val intel = order(o, p)
            if (sb == null || len == null || intel == null) return
            var b: Int = sb
            for (i in 0 until len) {
                if ((if (intel) sb + i else b) > 63) { c.err(p, "o campo não cabe nos 64 bits"); return }
                b = if (b % 8 == 0) b + 15 else b - 1
            }
        }
        d.keys().forEach { if (it !in setOf("format", "bus", "signals")) c.err(it, "campo não permitido") }
        if (d.opt("format") != 1) c.err("format", "versão de formato não suportada")
        d.optJSONObject("bus")?.let { int(it, "bitrate", "bus", 10_000, 1_000_000) }
        val arr = d.optJSONArray("signals")
        if (arr == null || arr.length() !in 1..64) return c.err("signals", "de 1 a 64 sinais")
        val keys = HashSet<String>()
        for (i in 0 until arr.length()) {
            val p = "signals[$i]"
            val s = arr.optJSONObject(i) ?: run { c.err(p, "deve ser objeto"); null } ?: continue
            s.keys().forEach { if (it !in SIG_KEYS) c.err("$p.$it", "campo não permitido") }
            val key = s.opt("key") as? String
            if (key == null || !KEY.matches(key)) c.err("$p.key", "formato inválido") else if (!keys.add(key)) c.err("$p.key", "repetida")
            bool(s, "extended", p); bool(s, "signed", p)
            int(s, "can_id", p, 0, if (s.opt("extended") == true) 0x1FFFFFFF else 0x7FF)
            fits(s, p)
            if (num(s, "factor") == 0.0 || !s.has("factor")) c.err("$p.factor", "obrigatório e diferente de zero")
            for (k in listOf("factor", "offset", "min", "max")) dbl(s, k, p, 1e12)
            text(s, "label", p, 40); text(s, "unit", p, 12)
            if (s.has("mux")) {
                val m = s.optJSONObject("mux") ?: run { c.err("$p.mux", "deve ser objeto"); null } ?: continue
                fits(m, "$p.mux")
                if ((m.opt("value") !is Int && m.opt("value") !is Long) || m.optLong("value") < 0) c.err("$p.mux.value", "inteiro não negativo")
            }
        }
    }

    /** DBC text to a definition: each SG_ of the kept BO_ messages becomes a signal, with m<n> signals muxed by the M one. */
    private fun fromDbc(text: String, ids: Set<Int>, c: Check): JSONObject {
        val bo = Regex("^BO_\\s+(\\d+)\\s+\\w+\\s*:")
        val sg = Regex("^SG_\\s+(\\w+)\\s*(M|m\\d+)?\\s*:\\s*(\\d+)\\|(\\d+)@([01])([+-])\\s*\\(\\s*([^,\\s]+)\\s*,\\s*([^)\\s]+)\\s*\\)\\s*\\[\\s*([^|\\s]*)\\s*\\|\\s*([^\\]\\s]*)\\s*]\\s*\"([^\"]*)\"")
        val sigs = JSONArray(); val keys = HashSet<String>(); val seen = HashSet<Int>()
        var msg: MutableList<Pair<JSONObject, String>>? = null
        fun flush() {
            val m = msg ?: return
            val sel = m.firstOrNull { it.second == "M" }?.first
            for ((s, tag) in m) {
                if (tag.startsWith("m")) {
                    if (sel == null) { c.warnings += "${s.getString("label")}: multiplexado sem seletor M, ignorado"; continue }
                    s.put("mux", JSONObject().put("start_bit", sel.get("start_bit")).put("length", sel.get("length"))
                        .put("byte_order", sel.get("byte_order")).put("value", tag.drop(1).toLong()))
                }
                sigs.put(s)
            }
            msg = null
        }
        var id = 0; var ext = false
        for (line in text.lines().map { it.trim() }) {
            bo.find(line)?.let { m ->
                flush()
                val raw = m.groupValues[1].toLong(); ext = raw and 0x80000000L != 0L; id = (raw and 0x1FFFFFFFL).toInt()
                if (ids.isEmpty() || id in ids) { msg = ArrayList(); seen += id }
            }
            val m = sg.find(line) ?: continue
            val list = msg ?: continue
            val g = m.groupValues
            var key = g[1].lowercase().replace(Regex("[^a-z0-9_]"), "_").let { if (it[0] in 'a'..'z') it else "s_$it" }.take(20)
            val base = key; var n = 2
            while (!keys.add(key)) { val suf = "_${n++}"; key = base.take(20 - suf.length) + suf }
            if (key != g[1].lowercase()) c.warnings += "${g[1]} → $key"
            val min = g[9].toDoubleOrNull(); val max = g[10].toDoubleOrNull()
            val s = JSONObject().put("key", key).put("label", g[1].take(40)).put("can_id", id).put("extended", if (ext) true else null)
                .put("start_bit", g[3].toInt()).put("length", g[4].toInt()).put("byte_order", if (g[5] == "1") "intel" else "motorola")
                .put("signed", if (g[6] == "-") true else null).put("factor", g[7].toDoubleOrNull() ?: 0.0).put("offset", g[8].toDoubleOrNull() ?: 0.0)
                .put("unit", g[11].take(12).ifEmpty { null })
            if (min != null && max != null && min < max) s.put("min", min).put("max", max)
            list += s to g[2]
        }
        flush()
        ids.filter { it !in seen }.forEach { c.warnings += "can_id 0x%X não está no DBC".format(it) }
        return JSONObject().put("format", 1).put("signals", sigs)
    }

    init {
        // ---- public
        on("GET", "/status", false) { JSONObject().put("status", "ok") }
        on("GET", "/app/android", false) { r ->
            JSONObject().put("version_code", release.first).put("version_name", release.second)
                .put("size", release.third.size).put("url", r.base + "/api/v1/app/android.apk")
        }
        on("GET", "/app/android.apk", false) { release.third.takeIf { it.isNotEmpty() } ?: nf() }
        on("GET", "/legal/{}", false) { r ->
            val titles = legal[r.p[0]] ?: nf()
            val lang = r.q["lang"].takeIf { it == "en" || it == "es" } ?: "pt-BR"
            val title = titles[listOf("pt-BR", "en", "es").indexOf(lang)]
            JSONObject().put("title", title).put("version", "1").put("effective", "2025-01-01").put("html", "<h2>$title</h2>")
        }
        on("GET", "/catalog/vehicles", false) { JSONArray(profiles.map { (k, v) -> JSONObject().put("id", k).put("label", v) }) }
        on("GET", "/catalog/ecus", false) { JSONArray() }
        on("GET", "/catalog/makes", false) {
            JSONArray((profiles.values.drop(2).map { it.substringBefore(' ') } + vehicles.values.mapNotNull { it.make }).distinct().sorted())
        }

        // ---- accounts
        on("POST", "/auth/register", false) { r ->
            val email = r.str("email").lowercase()
            if (!EMAIL.matches(email)) badBody("body/email")
            checkPassword(r.body.optString("password"))
            if (!r.body.optBoolean("accept_terms")) throw Fail(400, "terms_required")
            if (users.values.any { it.email == email }) throw Fail(409, "email_taken")
            val u = User(id(), email, r.opt("name")).apply { terms = true }
            setPassword(u, r.body.getString("password")); users[u.id] = u; sendCode(u)
            JSONObject().put("token", session(u)).put("email_verification_required", true)
        }
        on("POST", "/auth/login", false) { r ->
            val u = users.values.firstOrNull { it.email == r.str("email").lowercase() }
            if (u == null || sha(u.salt, r.body.optString("password")) != u.hash) throw Fail(401, "invalid_credentials")
            JSONObject().put("token", session(u))
        }
        on("POST", "/auth/verify-email") { r -> if (!r.u.verified) { useCode(r.u.code, r.str("code")); r.u.verified = true; r.u.code = null }; null }
        on("POST", "/auth/resend-verification") { r ->
            if (!r.u.verified) { if (now() - r.u.mailedAt < 60_000) throw Fail(429, "wait_to_resend"); sendCode(r.u) }; null
        }
        on("POST", "/auth/forgot-password", false) { r ->
            users.values.firstOrNull { it.email == r.str("email").lowercase() }?.let { u ->
                if (now() - u.mailedAt < 60_000) throw Fail(429, "wait_to_resend")
                val c = Code(digits(6), now() + 15 * 60_000); resets[u.email] = c; u.mailedAt = now()
                mail(u.email, "Código para redefinir a senha: ${c.value}")
            }
            null
        }
        on("POST", "/auth/reset-password", false) { r ->
            val email = r.str("email").lowercase()
            useCode(resets[email], r.str("code"))
            checkPassword(r.body.optString("password"))
            val u = users.values.first { it.email == email }
            setPassword(u, r.body.getString("password")); u.verified = true
            resets.remove(email); sessions.values.removeIf { it == u.id }
            null
        }
        on("POST", "/auth/logout") { r -> sessions.remove(r.token); null }
        on("POST", "/auth/mcp-token") { r ->
            if (mcps.values.count { it.user == r.uid && it.expires > now() } >= MCP_LIMIT) throw Fail(409, "limit_reached")
            val m = Mcp(id(), r.uid, r.opt("label") ?: "IA", "mcp_" + hex(24)); mcps[m.id] = m
            JSONObject().put("id", m.id).put("token", m.token)
        }
        on("GET", "/auth/mcp-tokens") { r ->
            JSONArray(mcps.values.filter { it.user == r.uid && it.expires > now() }.map {
                // Use is counted where AI clients connect (/mcp), which this stand-in doesn't serve.
                JSONObject().put("id", it.id).put("label", it.label).put("created_at", it.created).put("expires_at", it.expires).put("uses", 0)
            })
        }
        on("DELETE", "/auth/mcp-tokens/{}") { r -> mcps[r.p[0]]?.takeIf { it.user == r.uid } ?: nf(); mcps.remove(r.p[0]); null }

        on("GET", "/me") { r -> meJson(r.u) }
        on("PATCH", "/me") { r -> r.u.name = r.opt("name")?.take(80); meJson(r.u) }
        on("POST", "/me/terms") { r -> if (!r.body.optBoolean("accept_terms")) throw Fail(400, "terms_required"); r.u.terms = true; null }
        on("POST", "/me/password") { r ->
            if (sha(r.u.salt, r.body.optString("current")) != r.u.hash) throw Fail(403, "wrong_password")
            checkPassword(r.body.optString("password"))
            setPassword(r.u, r.body.getString("password")); sessions.entries.removeIf { it.value == r.uid && it.key != r.token }
            null
        }
        on("DELETE", "/me") { r ->
            val u = r.u
            if (sha(u.salt, r.body.optString("password")) != u.hash) throw Fail(403, "wrong_password")
            users.remove(u.id); sessions.values.removeIf { it == u.id }; mcps.values.removeIf { it.user == u.id }; resets.remove(u.email)
            vehicles.values.filter { u.id in it.members }.forEach { v ->
                if (v.members[u.id] == "owner") { vehicles.remove(v.id); trips.values.removeIf { it.vehicle == v.id } } else v.members.remove(u.id)
            }
            trips.values.removeIf { it.driver == u.id }
            devices.values.filter { it.owner == u.id }.forEach { it.owner = null; it.linkedAt = null }
            tracks.values.removeIf { it.owner == u.id }
            tracks.values.forEach { t -> t.received.remove(u.id); t.laps.removeIf { it.user == u.id }; t.presence.remove(u.id) }
            defs.values.forEach { d -> if (d.owner == u.id) d.status = "deleted"; d.access.remove(u.id); d.installs.remove(u.id) }
            overlays.remove(u.id)
            null
        }
        on("PUT", "/me/photo") { r ->
            val b = runCatching { Base64.getDecoder().decode(r.body.optString("data")) }.getOrNull()
            if (b == null || b.size < 4 || b.size > 2_000_000 || b[0] != 0xFF.toByte() || b[1] != 0xD8.toByte()) throw Fail(400, "invalid_photo")
            r.u.photo = b; null
        }
        on("DELETE", "/me/photo") { r -> r.u.photo = null; null }
        on("GET", "/me/photo") { r -> r.u.photo ?: nf() }
        on("GET", "/me/export") { r ->
            val me = r.uid
            JSONObject().put("account", meJson(r.u).put("created_at", r.u.created))
                .put("vehicles", JSONArray(vehicles.values.filter { me in it.members }.map { vjson(it, me) }))
                .put("trips", JSONArray(trips.values.filter { it.driver == me }.map {
                    tjson(it).put("vehicle_id", it.vehicle).put("samples", JSONArray(it.samples)).put("dtcs", JSONArray(it.dtcs))
                }))
        }
        on("GET", "/me/metric") { r ->
            val agg = r.q["agg"]?.takeIf { it in setOf("max", "min", "avg", "count") } ?: badBody("querystring/agg")
            val ex = r.q["expr"].orEmpty().takeIf { it.isNotBlank() && it.length <= 120 } ?: throw Fail(400, "invalid_expression")
            val tokens = Regex("\\d+(?:\\.\\d+)?|[a-z][a-z0-9_]*|\\S").findAll(ex).map { it.value }.toList().also { calc(it, emptyMap()) }
            val since = (r.q["days"]?.toIntOrNull() ?: 7).coerceIn(0, 366).let { if (it == 0) 0L else now() - it * DAY } // 0 = all
            val op = r.q["op"].orEmpty(); val lim = r.q["value"]?.toDoubleOrNull() ?: 0.0
            var n = 0L; var hits = 0L; var sum = 0.0; var lo = Double.MAX_VALUE; var hi = -Double.MAX_VALUE; var scanned = 0
            for (s in myTrips(r.uid).flatMap { it.samples }) {
                if (s.getLong("t") < since) continue
                if (++scanned > SCAN_MAX) break
                val v = calc(tokens, vars(s))?.takeIf { it.isFinite() } ?: continue
                n++; sum += v; lo = minOf(lo, v); hi = maxOf(hi, v)
                if ((op == "gt" && v > lim) || (op == "lt" && v < lim)) hits++
            }
            val value: Double? = when (agg) {
                "count" -> (if (op.isEmpty()) n else hits).toDouble()
                else -> if (n == 0L) null else when (agg) { "max" -> hi; "min" -> lo; else -> sum / n }
            }
            JSONObject().put("value", value).put("readings", n).put("truncated", scanned > SCAN_MAX)
        }
        on("GET", "/me/summary") { r ->
            val me = r.uid
            val mine = vehicles.values.filter { me in it.members }
            val owned = mine.filter { it.members[me] == "owner" }
            val since = r.q["days"]?.toIntOrNull()?.takeIf { it > 0 }?.let { now() - it * DAY } ?: 0L
            val all = myTrips(me)
            val ts = all.filter { it.started >= since }
            val last = ts.maxByOrNull { it.started }
            val tokens = mcps.values.filter { it.user == me && it.expires > now() }
            JSONObject().put("vehicles", mine.size).put("owned", owned.size).put("shared", mine.size - owned.size)
                .put("drivers_with_me", owned.flatMap { it.members.keys }.toSet().minus(me).size)
                .put("trips", ts.size).put("road_seconds", ts.sumOf { seconds(it) }).put("samples", ts.sumOf { it.samples.size.toLong() })
                .put("dtcs_30d", all.filter { it.started >= now() - 30 * DAY }.sumOf { it.dtcs.size })
                .put("last_trip", last?.let { JSONObject().put("vehicle_id", it.vehicle).put("vehicle", vehicles[it.vehicle]?.name ?: "").put("started_at", it.started) })
                .put("ai", JSONObject().put("tokens", tokens.size).put("connected", 0))
        }

        // ---- billing: the store can't be reached from here, so nothing is verified.
        on("GET", "/subscription") { r -> sub(r.u) }
        on("POST", "/subscription/verify") { r ->
            println("[billing] can't reach the store to verify ${r.str("purchase_token").take(12)}… of ${r.u.email}; the account stays unpaid")
            sub(r.u)
        }

        // ---- devices
        on("GET", "/devices") { r -> JSONArray(devices.values.filter { it.owner == r.uid }.map { device(it, r.uid) }) }
        on("GET", "/devices/{}") { r -> device(devices[serial(r)] ?: throw Fail(404, "device_unknown"), r.uid) }
        on("POST", "/devices/{}/link") { r ->
            val s = serial(r)
            val code = r.opt("code")?.replace("-", "")?.replace(" ", "")?.uppercase()
            val d = devices[s] ?: throw if (code == null) Fail(404, "device_unknown") else Fail(400, "invalid_activation_code")
            if (d.owner != r.uid) {
                if (d.owner != null) throw Fail(409, "device_linked_elsewhere")
                if (code != null && code != d.code) throw Fail(400, "invalid_activation_code")
                d.owner = r.uid; d.linkedAt = now()
            }
            device(d, r.uid)
        }
        on("DELETE", "/devices/{}/link") { r ->
            val d = devices[serial(r)]?.takeIf { it.owner == r.uid } ?: nf()
            d.owner = null; d.linkedAt = null
            JSONObject().put("pro", sub(r.u).getBoolean("pro"))
        }

        // ---- overlay and live video
        on("POST", "/overlay") { r ->
            val v = vehicles[r.str("vehicle_id")]?.takeIf { r.uid in it.members } ?: nf()
            val o = JSONObject().put("token", hex(16)).put("vehicle_id", v.id).put("layout", r.body.optJSONObject("layout") ?: JSONObject())
            overlays[r.uid] = o
            JSONObject().put("token", o.getString("token"))
        }
        on("PUT", "/overlay") { r ->
            val v = vehicles[r.str("vehicle_id")]?.takeIf { r.uid in it.members } ?: nf()
            (overlays[r.uid] ?: nf()).put("vehicle_id", v.id).put("layout", r.body.optJSONObject("layout")); null
        }
        on("DELETE", "/overlay") { r -> overlays.remove(r.uid); null }
        on("POST", "/live/key") { r ->
            val name = hex(6)
            JSONObject().put("publish_path", "live/$name?key=${hex(16)}").put("watch_url", "${r.base}/watch/$name")
        }

        // ---- vehicles
        on("GET", "/vehicles") { r -> JSONArray(vehicles.values.filter { r.uid in it.members }.map { vjson(it, r.uid) }) }
        on("GET", "/vehicles/check-plate") { r ->
            val p = plateOf(r.q["plate"]).orEmpty()
            val same = vehicles.values.filter { it.plate == p }
            JSONObject().put("valid", PLATE.matches(p)).put("other_account", same.any { r.uid !in it.members })
                .put("mine", JSONArray(same.filter { r.uid in it.members }.map { idName(it) }))
        }
        on("POST", "/vehicles/join") { r ->
            val v = vehicles[redeem("vehicle", r.str("code"))] ?: throw Fail(404, "invalid_code")
            v.members.putIfAbsent(r.uid, "driver"); vjson(v, r.uid)
        }
        on("POST", "/vehicles") { r ->
            val me = r.uid
            val profile = r.opt("profile") ?: "generic"
            if (profile !in profiles) badBody("body/profile")
            val plate = setPlate(null, r.opt("plate"), me)
            if (vehicles.values.count { it.members[me] == "owner" } >= VEHICLE_LIMIT) throw Fail(403, "vehicle_limit")
            val v = Vehicle(id(), r.str("name").take(40), profile).apply {
                make = r.opt("make"); model = r.opt("model"); year = year(r.body); this.plate = plate; members[me] = "owner"
            }
            vehicles[v.id] = v; vjson(v, me)
        }
        on("PATCH", "/vehicles/{}") { r ->
            val v = veh(r, owner = true); val b = r.body
            if (b.has("name")) v.name = r.str("name").take(40)
            if (b.has("plate")) v.plate = setPlate(v, r.opt("plate"), r.uid)
            if (b.has("make")) v.make = r.opt("make")
            if (b.has("model")) v.model = r.opt("model")
            if (b.has("year")) v.year = year(b)
            if (b.has("drivetrain")) v.drivetrain = b.optJSONObject("drivetrain")
            vjson(v, r.uid)
        }
        on("DELETE", "/vehicles/{}") { r ->
            val v = veh(r, owner = true)
            if (v.members.size > 1) throw Fail(409, "has_members")
            vehicles.remove(v.id); trips.values.removeIf { it.vehicle == v.id }; null
        }
        on("PUT", "/vehicles/{}/shift") { r ->
            val v = veh(r, owner = true); v.shift = r.body; vjson(v, r.uid)
        }
        on("PUT", "/vehicles/{}/gear-anchor") { r -> veh(r, owner = true).anchor = num(r.body, "anchor") ?: badBody("body/anchor"); null }
        on("PUT", "/vehicles/{}/protocol") { r ->
            val v = veh(r); v.protocol = r.str("protocol"); v.pids = r.body.optJSONArray("pids") ?: JSONArray(); null
        }
        on("GET", "/vehicles/{}/pid-defs") { r ->
            val v = veh(r)
            val raw = trips.values.filter { it.vehicle == v.id }.flatMap { it.samples.takeLast(2000) }
                .flatMap { it.getJSONObject("pids").keys().asSequence().toList() }
                .mapNotNull { Regex("^r([0-9a-f]{2})_").find(it)?.groupValues?.get(1)?.uppercase() }.toSortedSet()
            // PIDs the car reported (PUT …/protocol) that no decoding of the app's catalogue covers, bit masks aside.
            val known = (PID_TABLE.map { it.code } + EXTRA_PIDS.map { it.code }).toSet()
            (0 until v.pids.length()).map { v.pids.getInt(it) }.filter { it % 0x20 != 0 && it !in known }.forEach { raw += "%02X".format(it) }
            JSONObject().put("defs", JSONArray(v.pidDefs[r.uid].orEmpty().values)).put("role", v.members[r.uid])
                .put("raw", JSONArray(raw.map { JSONObject().put("pid", it) }))
        }
        on("PUT", "/vehicles/{}/pid-defs/{}") { r ->
            val v = veh(r); val key = r.p[1]
            // The app's keys: the PID in hex, then the name ("0c_pressao_turbo").
            if (!Regex("^[0-9a-f]{2}(_[a-z0-9_]{1,30})?$").matches(key)) badBody("params/key")
            if (r.body.optString("pid").toIntOrNull(16) == null) badBody("body/pid")
            r.str("label")
            v.pidDefs.getOrPut(r.uid) { LinkedHashMap() }[key] = JSONObject(r.body.toString()).put("key", key); null
        }
        on("DELETE", "/vehicles/{}/pid-defs/{}") { r -> veh(r).pidDefs[r.uid]?.remove(r.p[1]) ?: nf(); null }
        on("POST", "/vehicles/{}/invites") { r ->
            JSONObject().put("code", invite("vehicle", veh(r, owner = true).id, 7))
        }
        on("POST", "/vehicles/{}/invites/email") { r ->
            val v = veh(r, owner = true)
            val to = r.str("email").lowercase().takeIf { EMAIL.matches(it) } ?: badBody("body/email")
            mail(to, "${r.u.label} convidou você para dirigir \"${v.name}\". Código do convite: ${invite("vehicle", v.id, 7)}")
            null
        }
        on("GET", "/vehicles/{}/members") { r ->
            val v = veh(r)
            JSONArray(v.members.map { (uid, role) ->
                val u = users.getValue(uid)
                JSONObject().put("user_id", uid).put("name", u.name ?: "").put("email", u.email).put("role", role).put("you", uid == r.uid)
            })
        }
        on("DELETE", "/vehicles/{}/members/{}") { r ->
            val v = veh(r); val uid = r.p[1]
            if (uid !in v.members) nf()
            if (v.members[uid] == "owner") throw Fail(409, "has_members")
            if (uid != r.uid && v.members[r.uid] != "owner") throw Fail(403, "forbidden")
            v.members.remove(uid); null
        }
        on("POST", "/vehicles/{}/merge") { r ->
            val src = veh(r, owner = true)
            val dst = vehicles[r.str("into")]?.takeIf { r.uid in it.members } ?: nf()
            if (src === dst) throw Fail(400, "same_vehicle")
            if (src.plate == null || src.plate != dst.plate) throw Fail(409, "plate_mismatch")
            if (src.members.size > 1) throw Fail(409, "source_not_exclusive")
            val moved = trips.values.filter { it.vehicle == src.id }.onEach { it.vehicle = dst.id }.size
            src.pidDefs.forEach { (u, m) -> dst.pidDefs.getOrPut(u) { LinkedHashMap() }.putAll(m) }
            vehicles.remove(src.id)
            JSONObject().put("moved", moved)
        }
        on("GET", "/vehicles/{}/trips") { r ->
            val v = veh(r); JSONArray(trips.values.filter { it.vehicle == v.id }.sortedByDescending { it.started }.map { tjson(it) })
        }
        on("POST", "/vehicles/{}/trips") { r ->
            val v = veh(r)
            if (!r.u.verified) throw Fail(403, "email_not_verified")
            val t = Trip(id(), v.id, r.uid, r.opt("device") ?: ""); trips[t.id] = t
            JSONObject().put("id", t.id)
        }
        on("GET", "/vehicles/{}/live") { r ->
            val v = veh(r)
            val t = trips.values.filter { it.vehicle == v.id && it.ended == null }.maxByOrNull { it.started }
            if (t == null) JSONObject().put("status", "no_data") else {
                val age = ((now() - (t.samples.lastOrNull()?.getLong("t") ?: t.started)) / 1000.0).coerceAtLeast(0.0)
                JSONObject().put("status", if (age <= 60) "live" else "stale").put("trip_id", t.id).put("age_s", age)
            }
        }

        // ---- trips
        on("PUT", "/trips/{}/name") { r -> trip(r).name = r.opt("name")?.take(60); null }
        on("POST", "/trips/{}/end") { r -> trip(r).apply { ended = ended ?: now() }; null }
        on("DELETE", "/trips/{}") { r ->
            val t = trip(r)
            if (t.driver != r.uid && vehicles[t.vehicle]?.members?.get(r.uid) != "owner") throw Fail(403, "forbidden")
            trips.remove(t.id); null
        }
        on("POST", "/trips/{}/samples") { r ->
            var t = trip(r)
            if (t.ended != null) throw Fail(409, "trip_ended")
            val arr = r.body.optJSONArray("samples") ?: JSONArray()
            val list = (0 until arr.length()).map { sample(arr.optJSONObject(it)) }
            val dtcs = r.body.optJSONArray("dtcs") ?: JSONArray()
            val codes = (0 until dtcs.length()).map { i ->
                val d = dtcs.optJSONObject(i) ?: badBody("body/dtcs/$i")
                val code = d.optString("code").uppercase().takeIf { Regex("^[PCBU][0-9A-F]{4}$").matches(it) } ?: badBody("body/dtcs/$i/code")
                JSONObject().put("code", code).put("kind", d.optString("kind"))
            }
            var next: String? = null
            if (t.samples.size + list.size > TRIP_MAX) {
                t.ended = now(); t = Trip(id(), t.vehicle, r.uid, t.device); trips[t.id] = t; next = t.id
            }
            t.samples += list; t.samples.sortBy { it.getLong("t") }
            for (d in codes) if (t.dtcs.none { it.getString("code") == d.getString("code") && it.getString("kind") == d.getString("kind") })
                t.dtcs += d.put("t", now())
            JSONObject().put("next_trip_id", next)
        }
        on("POST", "/trips/{}/can-frames") { r ->
            val t = trip(r)
            if (num(r.body, "t0") == null) throw Fail(400, "invalid_time")
            val b = runCatching { Base64.getDecoder().decode(r.body.optString("frames")) }.getOrNull()
            if (b == null || b.isEmpty()) throw Fail(400, "invalid_frames")
            t.canBytes += b.size; null
        }
        on("GET", "/trips/{}/samples") { r ->
            val t = trip(r)
            val after = r.q["after"]?.toLongOrNull(); val max = r.q["max_points"]?.toIntOrNull()
            val limit = (r.q["limit"]?.toIntOrNull() ?: 20_000).coerceIn(1, 20_000)
            var list: List<JSONObject> = if (after == null) t.samples else t.samples.filter { it.getLong("t") > after }
            if (max != null && max > 0 && list.size > max) {
                val l = list
                list = List(max) { i -> l[if (max == 1) l.lastIndex else (i.toLong() * l.lastIndex / (max - 1)).toInt()] }
            }
            val page = list.take(limit)
            JSONObject().put("samples", JSONArray(page)).put("next_after", if (list.size > limit) page.last().getLong("t") else null)
        }
        on("GET", "/trips/{}/analysis") { r ->
            val t = trip(r); val s = t.samples
            fun col(k: String) = s.mapNotNull { num(it.getJSONObject("pids"), k) }
            val f = ArrayList<Pair<String, String>>()
            fun say(sev: String, fmt: String, v: Double) { f += sev to String.format(Locale.ROOT, fmt, v) }
            col("coolant").maxOrNull()?.let { if (it >= 110) say("problem", "Motor superaquecido: %.0f °C", it) else if (it >= 104) say("attention", "Temperatura do motor alta: %.0f °C", it) }
            col("voltage").minOrNull()?.let { if (it < 11.8) say("attention", "Tensão da bateria baixa: %.1f V", it) }
            col("rpm").maxOrNull()?.let { if (it > 6500) say("attention", "Rotação muito alta: %.0f rpm", it) }
            t.dtcs.forEach { f += "problem" to "Código de falha ${it.getString("code")} (${it.optString("kind")})" }
            val verdict = when { f.any { it.first == "problem" } -> "problem"; s.size < 10 -> "insufficient"; f.isNotEmpty() -> "attention"; else -> "ok" }
            JSONObject().put("verdict", verdict).put("summary", JSONObject().put("duration_s", seconds(t)))
                .put("findings", JSONArray(f.map { JSONObject().put("severity", it.first).put("title", it.second) }))
        }

        // ---- race tracks
        on("PUT", "/race/tracks/{}") { r ->
            val b = r.body
            val start = b.optJSONObject("start")?.takeIf { num(it, "lat") != null && num(it, "lon") != null } ?: badBody("body/start")
            val t = tracks.getOrPut(r.p[0]) { Track(r.p[0], r.uid) }
            if (t.owner != r.uid) throw Fail(403, "forbidden")
            val geo = JSONObject().put("name", r.str("name").take(60)).put("circuit", b.optBoolean("circuit")).put("start", start)
                .put("end", b.optJSONObject("end")).put("radius", b.optInt("radius", 30).coerceIn(5, 200)).put("sectors", b.optInt("sectors", 3))
                .put("sector_points", b.optJSONArray("sector_points"))
            if (geo.toString() != t.geo.toString()) { t.geo = geo; t.rev++ }
            if (b.has("visibility")) t.visibility = r.opt("visibility")?.takeIf { it in setOf("public", "private", "local") } ?: badBody("body/visibility")
            if (b.has("city")) t.city = r.opt("city")
            if (b.has("state")) t.state = r.opt("state")
            if (b.has("description")) t.description = r.opt("description")
            if (t.visibility == "private" && t.invite == null) t.invite = invite("track", t.id, 36500)
            JSONObject().put("rev", t.rev).put("invite_code", t.invite.takeIf { t.visibility == "private" })
        }
        on("GET", "/race/tracks/{}") { r -> trackJson(track(r), r.uid) }
        on("DELETE", "/race/tracks/{}") { r ->
            val t = track(r)
            if (t.owner == r.uid) { tracks.remove(t.id); invites.values.removeIf { it.target == t.id } }
            else if (!t.received.remove(r.uid)) nf()
            null
        }
        on("GET", "/race/market") { r ->
            val me = r.uid; val q = r.q["q"].orEmpty().trim().lowercase(); val type = r.q["type"]
            val lat = r.q["lat"]?.toDoubleOrNull(); val lon = r.q["lon"]?.toDoubleOrNull()
            val market = tracks.values.filter { t ->
                t.visibility == "public" && t.owner != me && (type == null || (type == "circuit") == t.geo.optBoolean("circuit")) &&
                    listOfNotNull(t.geo.optString("name"), t.city, t.state, t.description).any { it.lowercase().contains(q) }
            }.map { t -> t to if (lat != null && lon != null) km(t.geo.getJSONObject("start"), lat, lon) else null }
                .sortedWith(compareBy<Pair<Track, Double?>> { it.second ?: 0.0 }.thenByDescending { it.first.laps.size }).take(50)
            JSONObject().put("mine", JSONArray(tracks.values.filter { it.owner == me }.map { trackJson(it, me) }))
                .put("received", JSONArray(tracks.values.filter { me in it.received && it.owner != me }.map { trackJson(it, me) }))
                .put("market", JSONArray(market.map { trackJson(it.first, me, it.second) }))
        }
        on("POST", "/race/tracks/{}/install") { r -> val t = track(r); if (t.owner != r.uid) t.received += r.uid; trackJson(t, r.uid) }
        on("POST", "/race/invite") { r ->
            val t = tracks[redeem("track", r.str("code"))] ?: throw Fail(404, "invalid_code")
            if (t.owner != r.uid) t.received += r.uid
            trackJson(t, r.uid)
        }
        on("POST", "/race/tracks/{}/laps") { r ->
            val t = track(r)
            if (r.body.optInt("rev", -1) != t.rev) throw Fail(409, "stale_rev", extra = JSONObject().put("rev", t.rev))
            val ms = r.body.optLong("total_ms")
            if (ms <= 0) throw Fail(400, "invalid_time")
            val sec = r.body.optJSONArray("sectors")?.let { a -> (0 until a.length()).map { a.getLong(it) } }.orEmpty()
            t.laps += Lap(r.uid, r.body.optString("car"), r.str("src"), ms, sec, r.body.optBoolean("shared")); null
        }
        on("GET", "/race/tracks/{}/ranking") { r ->
            val t = track(r); val sector = r.q["sector"]?.toIntOrNull(); val src = r.q["src"]
            val best = t.laps.filter { (it.shared || it.user == r.uid) && (src == null || it.src == src) }
                .mapNotNull { l -> (if (sector == null) l.ms else l.sectors.getOrNull(sector - 1))?.let { l to it } }
                .groupBy { Triple(it.first.user, it.first.car, it.first.src) }.values.map { g -> g.minByOrNull { it.second }!! }
                .sortedBy { it.second }.take(100)
            JSONObject().put("rows", JSONArray(best.map { (l, ms) ->
                JSONObject().put("name", users[l.user]?.label ?: "").put("car", l.car).put("src", l.src).put("ms", ms).put("me", l.user == r.uid)
            }))
        }
        on("PUT", "/race/tracks/{}/presence") { r ->
            val t = track(r); val b = r.body
            t.presence.remove(r.uid)
            if (b.optBoolean("visible")) t.presence[r.uid] = JSONObject()
                .put("car", b.optString("car")).put("src", b.optString("src")).put("state", b.optString("state"))
                .put("best_ms", num(b, "best_ms")?.toLong()).put("lap", num(b, "lap")?.toInt()).put("at", now())
            null
        }
        on("GET", "/race/tracks/{}/nearby") { r ->
            val t = track(r)
            t.presence.values.removeIf { now() - it.getLong("at") > 120_000 }
            val hidden = r.uid !in t.presence
            JSONObject().put("hidden", hidden).put("rows", JSONArray(if (hidden) emptyList() else t.presence.filterKeys { it != r.uid }.map { (uid, p) ->
                JSONObject(p.toString()).put("name", users[uid]?.label ?: "").apply { remove("at") }
            }))
        }

        // ---- CAN signal definitions
        on("GET", "/signal-defs") { r ->
            val q = r.q["q"].orEmpty().trim().lowercase()
            JSONArray(defs.values.filter { d ->
                d.visibility == "public" && d.status == "active" &&
                    listOf("title", "make", "model", "ecu", "description").any { d.listing.optString(it).lowercase().contains(q) }
            }.map { defJson(it, r.uid) })
        }
        on("GET", "/signal-defs/mine") { r ->
            JSONArray(defs.values.filter { it.status != "deleted" && (it.owner == r.uid || r.uid in it.access) }.map { defJson(it, r.uid) })
        }
        on("GET", "/signal-defs/installed") { r ->
            val me = r.uid
            JSONArray(defs.values.filter { me in it.installs }.map { d ->
                val v = d.installs.getValue(me)
                JSONObject().put("id", d.id).put("title", d.listing.getString("title")).put("installed_version", v)
                    .put("latest_version", d.versions.size).put("update_available", v < d.versions.size)
                    .put("accessible", d.status != "deleted" && (d.owner == me || me in d.access || d.visibility == "public")).put("status", d.status)
            })
        }
        on("POST", "/signal-defs/validate") { r ->
            val c = check(r.body)
            JSONObject().put("ok", c.errors.isEmpty())
                .put("errors", errs(c)).put("warnings", JSONArray(c.warnings)).put("definition", c.def)
        }
        fun checked(r: Req): JSONObject = check(r.body).let { c ->
            c.def ?: throw Fail(422, "invalid_definition", extra = JSONObject().put("errors", errs(c)))
        }
        fun version(d: Def, def: JSONObject, r: Req) = d.versions.add(JSONObject().put("version", d.versions.size + 1)
            .put("definition", def).put("changelog", r.opt("changelog")).put("at", now()))
        on("POST", "/signal-defs") { r ->
            val vis = r.opt("visibility")?.takeIf { it == "public" || it == "private" } ?: badBody("body/visibility")
            val listing = JSONObject().put("title", r.str("title").take(80))
            for (k in listOf("description", "make", "model", "ecu")) listing.put(k, r.opt(k))
            for (k in listOf("year_from", "year_to")) listing.put(k, num(r.body, k)?.toInt())
            val d = Def(id(), r.uid, listing, vis)
            version(d, checked(r), r); defs[d.id] = d
            JSONObject().put("id", d.id)
        }
        on("POST", "/signal-defs/{}/versions") { r ->
            val d = def(r, owner = true); val def = checked(r)
            if (def.toString() == d.latest.toString()) throw Fail(409, "unchanged")
            version(d, def, r); JSONObject().put("version", d.versions.size)
        }
        on("PATCH", "/signal-defs/{}") { r ->
            val d = def(r, owner = true)
            r.opt("visibility")?.let { d.visibility = it.takeIf { it == "public" || it == "private" } ?: badBody("body/visibility") }
            r.opt("status")?.let {
                if (it != "active" && it != "unpublished") badBody("body/status")
                if (d.status == "hidden") throw Fail(403, "hidden_by_reports")
                d.status = it
            }
            null
        }
        on("DELETE", "/signal-defs/{}") { r -> def(r, owner = true).status = "deleted"; invites.values.removeIf { it.target == r.p[0] }; null }
        on("POST", "/signal-defs/{}/install") { r ->
            val d = def(r)
            if (d.status != "active" && d.owner != r.uid) throw Fail(403, if (d.status == "hidden") "hidden_by_reports" else "not_found")
            val v = if (r.body.has("version")) r.body.optInt("version") else d.versions.size
            val row = d.versions.getOrNull(v - 1) ?: nf()
            d.installs[r.uid] = v
            JSONObject().put("version", v).put("definition", row.getJSONObject("definition"))
        }
        on("DELETE", "/signal-defs/{}/install") { r -> defs[r.p[0]]?.installs?.remove(r.uid) ?: nf(); null }
        on("POST", "/signal-defs/join") { r ->
            val d = defs[redeem("def", r.str("code"))]?.takeIf { it.status != "deleted" } ?: throw Fail(404, "invalid_code")
            if (d.owner != r.uid) d.access += r.uid
            JSONObject().put("id", d.id).put("title", d.listing.getString("title"))
        }
        on("POST", "/signal-defs/{}/invites") { r ->
            val d = def(r, owner = true)
            if (d.visibility != "private") throw Fail(409, "not_private")
            JSONObject().put("code", invite("def", d.id, 7))
        }
        on("GET", "/signal-defs/{}/access") { r ->
            JSONArray(def(r, owner = true).access.map { JSONObject().put("user_id", it).put("name", users[it]?.label ?: "") })
        }
        on("DELETE", "/signal-defs/{}/access/{}") { r -> if (!def(r, owner = true).access.remove(r.p[1])) nf(); null }
        on("POST", "/signal-defs/{}/report") { r ->
            val d = def(r)
            if (d.owner == r.uid) throw Fail(409, "own_definition")
            d.reports[r.uid] = r.str("reason").take(500)
            if (d.reports.size >= 3 && d.status == "active") d.status = "hidden"
            null
        }
    }
}

fun main(args: Array<String>) {
    val b = Backend()
    val port = b.start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println("Backend stand-in on http://127.0.0.1:$port/api/v1 (run the app with -Dobd.server=http://127.0.0.1:$port)")
    b.manufacture(core = true); b.manufacture(core = false)
}
