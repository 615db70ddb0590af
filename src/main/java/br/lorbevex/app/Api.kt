package br.lorbevex.app

import android.util.Base64
import java.io.IOException
import java.io.OutputStream
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Cliente HTTP da API — gerencia o token e os endpoints usados pelo app. */
class Api(private val prefs: Prefs) {
    private val json = "application/json".toMediaType()
    /**
     * The call timeout caps the whole exchange at 30 s, on top of the 10 s connect and 15 s read
     * limits.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        // Cache HTTP em disco, na pasta indicada por Prefs. Apagado no logout, na troca de conta
        // e na exclusão da conta ou de uma viagem.
        .cache(Cache(prefs.httpCacheDir, 20L * 1024 * 1024))
        .build()

    /** Apaga o cache HTTP em disco (falhas ignoradas). */
    private fun clearHttpCache() {
        // Eviction failures are swallowed, so clearing the cache never blocks login, logout or
        // deletes.
        runCatching { client.cache?.evictAll() }
    }

    /** Executa uma requisição; lança ApiException(code, message) em erro de HTTP. */
    private fun call(method: String, path: String, body: JSONObject?, auth: Boolean): ByteArray {
        val req = Request.Builder().url(prefs.server + "/api/v1" + path)
        // With no stored token the request is sent without Authorization, and the server decides
        // how to answer.
        if (auth) prefs.token?.let { req.header("Authorization", "Bearer $it") }
        // GET, and DELETE without a body, go out with no request body, which OkHttp requires for
        // GET. Every other method gets at least "{}", because OkHttp rejects POST, PUT and PATCH
        // without a body.
        val bodyReq = if (method == "GET" || (method == "DELETE" && body == null)) null
        else (body ?: JSONObject()).toString().toRequestBody(json)
        req.method(method, bodyReq)
        // Falha de transporte/timeout: registra o servidor como inalcançável.
        val resp = try {
            client.newCall(req.build()).execute()
        } catch (e: IOException) {
            // Transport failures and timeouts mark the server as failed and are rethrown unchanged
            // as IOException, not wrapped in ApiException.
            ServerStatus.failed(e)
            throw e
        }
        resp.use {
            // A missing body is treated as empty, so callers that parse the result as JSON get a
            // JSONException rather than a null.
            val bytes = it.body?.bytes() ?: ByteArray(0)
            if (!it.isSuccessful) {
                val text = String(bytes)
                // Resposta sem Content-Type JSON que seja 5xx ou HTML (ex.: página de proxy)
                // conta como falha do servidor, não como mensagem para o usuário.
                val structured = (it.header("Content-Type") ?: "").contains("json") ||
                    (it.code < 500 && !text.trimStart().startsWith("<"))
                // Bodies that are neither JSON-typed nor a plain-text 4xx become a synthetic 503.
                // So an HTML 404 page is reported as 503, not 404, and callers that check for 404
                // will not match it.
                val code = if (structured) it.code else 503
                // O backend devolve a mensagem humanizada em `message`; `error` é o fallback.
                val parsed = runCatching { JSONObject(text).optString("message").ifEmpty { JSONObject(text).optString("error") } }
                    .getOrNull()
                // Structured errors show the backend text, or "HTTP <code>" when both `message`
                // and `error` are empty or the body is not JSON. Unstructured ones always carry
                // "server_unreachable".
                val msg = if (structured) parsed?.ifEmpty { null } ?: "HTTP ${it.code}" else "server_unreachable"
                val err = ApiException(code, msg, text)
                // Every HTTP error is recorded first. For codes below 500 it is then overridden by
                // ok(), because the server did answer, and only 5xx or synthetic 503 leave the
                // status failed.
                ServerStatus.failed(err)
                if (code < 500) ServerStatus.ok() // servidor respondeu: a conexão funciona
                throw err
            }
            ServerStatus.ok()
            return bytes
        }
    }

    /**
     * The bytes are decoded with the platform default charset, which is UTF-8 on Android.
     */
    private fun request(method: String, path: String, body: JSONObject? = null, auth: Boolean = true): String =
        String(call(method, path, body, auth))

    /** E-mail+senha → guarda o token de sessão. */
    fun login(email: String, password: String) {
        val res = request("POST", "/auth/login",
            JSONObject().put("email", email).put("password", password), auth = false)
        saveToken(res)
    }

    /** Cadastro (com aceite dos Termos); guarda o token de sessão. */
    fun register(email: String, password: String, name: String): Boolean {
        val body = JSONObject().put("email", email).put("password", password)
            .put("accept_terms", true)
        // The name is trimmed and omitted when blank.
        if (name.isNotBlank()) body.put("name", name.trim())
        val res = request("POST", "/auth/register", body, auth = false)
        saveToken(res)
        // Indica se o backend exige a verificação do e-mail.
        return JSONObject(res).optBoolean("email_verification_required", false)
    }

    /** Confirma o código enviado por e-mail para ativar a conta. */
    fun verifyEmail(code: String) {
        request("POST", "/auth/verify-email", JSONObject().put("code", code))
    }

    /** Reenvia o código de verificação para o e-mail da conta já autenticada. */
    fun resendVerification() {
        request("POST", "/auth/resend-verification", JSONObject())
    }

    /** Solicita o código de redefinição de senha. */
    fun forgotPassword(email: String) {
        request("POST", "/auth/forgot-password", JSONObject().put("email", email), auth = false)
    }

    /** Define uma nova senha com o código recebido por e-mail. */
    fun resetPassword(email: String, code: String, password: String) {
        request("POST", "/auth/reset-password", JSONObject()
            .put("email", email)
            .put("code", code)
            .put("password", password), auth = false)
    }

    /**
     * The cache is cleared before the token is read. If the response has no `token`, getString
     * throws, the cache is already empty and the previous token stays in place.
     */
    private fun saveToken(resp: String) {
        // identidade nova ⇒ descarta o cache HTTP da conta anterior
        clearHttpCache()
        prefs.token = JSONObject(resp).getString("token")
    }

    /** Encerra a sessão no backend (falhas ignoradas) e descarta o token e o cache local. */
    fun logout() {
        // The logout call goes out while the token is still stored, so the backend receives the
        // bearer it has to revoke. Its failure never blocks the local sign-out below.
        runCatching { request("POST", "/auth/logout") }
        prefs.token = null
        clearHttpCache()
    }

    /** Teste de alcance do backend, sem o token. */
    fun status() { request("GET", "/status", auth = false) }

    /** Release Android publicado no backend, sem autenticação. */
    fun appRelease(lang: String): String = request("GET", "/app/android?lang=$lang", auth = false)

    /** Documentos legais, públicos e localizados. */
    fun legal(doc: String, lang: String): String =
        request("GET", "/legal/$doc?lang=$lang", auth = false)

    /** Dados da conta (identidade + aceite dos Termos). */
    fun me(): Profile {
        // `name` is null when absent or JSON null. Email verification is pending only when it is
        // required and `email_verified` is explicitly false.
        val o = JSONObject(request("GET", "/me"))
        return Profile(
            o.getString("email"),
            if (o.isNull("name")) null else o.getString("name"),
            o.optBoolean("has_photo"),
            // campo ausente: assume aceito.
            o.optBoolean("terms_accepted", true),
            o.optBoolean("email_verification_required", false) && !o.optBoolean("email_verified", true),
            o.optString("id"),
        )
    }

    /** Estado da assinatura. */
    fun subscription(): Subscription =
        Subscription.parse(JSONObject(request("GET", "/subscription")))

    /** Verifica o purchaseToken do Play Billing no backend. */
    fun verifyPurchase(token: String): Subscription =
        Subscription.parse(
            JSONObject(request("POST", "/subscription/verify", JSONObject().put("purchase_token", token)))
        )

    private fun parseDevice(o: JSONObject) = Device(
        serial = o.getString("serial"),
        // sem `kind`: deriva do formato do serial.
        kind = o.optString("kind", DeviceSerial.kindOf(o.getString("serial"))),
        status = o.optString("status", "mine"),
        linkedAt = if (o.isNull("linked_at")) null else o.optLong("linked_at"),
    )

    /** Dispositivos do usuário. */
    fun devices(): List<Device> {
        val arr = JSONArray(request("GET", "/devices"))
        return (0 until arr.length()).map { parseDevice(arr.getJSONObject(it)) }
    }

    /** Um dispositivo específico por serial. */
    fun device(serial: String): Device =
        parseDevice(JSONObject(request("GET", "/devices/${URLEncoder.encode(serial, "UTF-8")}")))

    /** Vincula o dispositivo; [code] é opcional. */
    fun linkDevice(serial: String, code: String? = null): Device {
        val path = "/devices/${URLEncoder.encode(serial, "UTF-8")}/link"
        val body = JSONObject()
        if (code != null) body.put("code", code)
        return parseDevice(JSONObject(request("POST", path, body)))
    }

    /** Desvincula o dispositivo. Retorna o campo `pro` da resposta. */
    fun unlinkDevice(serial: String): Boolean =
        JSONObject(request("DELETE", "/devices/${URLEncoder.encode(serial, "UTF-8")}/link")).optBoolean("pro")

    /** Cria token de overlay para o veículo. */
    fun overlayCreate(vehicleId: String, layout: JSONObject): String =
        JSONObject(
            request("POST", "/overlay", JSONObject().put("vehicle_id", vehicleId).put("layout", layout))
        ).getString("token")

    /** Atualiza o layout do overlay. */
    fun overlayUpdate(vehicleId: String, layout: JSONObject) {
        request("PUT", "/overlay", JSONObject().put("vehicle_id", vehicleId).put("layout", layout))
    }

    /** Revoga o overlay no backend. */
    fun overlayDelete() {
        request("DELETE", "/overlay")
    }

    /** Cria a chave de transmissão ao vivo: caminho de publicação + URL de exibição. */
    fun liveCreateKey(): LiveKey {
        val o = JSONObject(request("POST", "/live/key"))
        return LiveKey(o.getString("publish_path"), o.getString("watch_url"))
    }

    // ============================= Autocross: track day =====================

    /** Cria/atualiza a pista no servidor. Retorna a rev efetiva. */
    fun putRaceTrack(t: RaceTrack): Int =
        JSONObject(request("PUT", "/race/tracks/${t.id}", t.toApiJson())).getInt("rev")

    /** Publica a pista: vai pro Marketplace de autocross. Retorna rev + código de convite. */
    data class Published(val rev: Int, val inviteCode: String?)

    fun publishRaceTrack(t: RaceTrack, description: String, visibility: String): Published {
        val body = t.toApiJson()
            .put("city", t.city ?: "")
            .put("state", t.state ?: "")
            .put("description", description)
            .put("visibility", visibility)
        val o = JSONObject(request("PUT", "/race/tracks/${t.id}", body))
        // An empty, absent or JSON null invite code becomes null.
        return Published(o.getInt("rev"), if (o.isNull("invite_code")) null else o.optString("invite_code").ifEmpty { null })
    }

    /** Uma pista do marketplace, com origem e autor. */
    data class MarketTrack(
        val id: String, val name: String, val circuit: Boolean,
        val city: String?, val state: String?, val description: String?,
        val radius: Int, val rev: Int, val visibility: String,
        val mine: Boolean, val start: GeoPoint, val end: GeoPoint?,
        val inviteCode: String?, val owner: String, val laps: Long,
        val km: Double?, val sectors: Int = 3, val sectorPoints: List<GeoPoint> = emptyList(),
    )

    /** Marketplace: o que o usuário usa/tem + busca da comunidade. */
    data class Market(
        val mine: List<MarketTrack>,
        val received: List<MarketTrack>,
        val market: List<MarketTrack>,
    )

    /** Detalhe da pista. */
    fun raceTrack(id: String): br.lorbevex.app.MarketTrack =
        marketTrack(JSONObject(request("GET", "/race/tracks/$id")))

    /** Marketplace: a comunidade filtrada por busca, tipo ou GPS + minhas + recebidas. */
    fun raceMarket(q: String, type: String?, lat: Double?, lon: Double?): br.lorbevex.app.Market {
        val path = buildString {
            // `q` is always sent, even empty. `type` is appended without encoding, and coordinates
            // are sent only when both lat and lon are given.
            append("?q=").append(URLEncoder.encode(q, "UTF-8"))
            if (type != null) append("&type=$type")
            if (lat != null && lon != null) append("&lat=$lat&lon=$lon")
        }
        val o = JSONObject(request("GET", "/race/market$path"))
        /**
         * Each of "mine", "received" and "market" must be present; a missing key throws
         * JSONException.
         */
        fun list(key: String) = o.getJSONArray(key).let { arr ->
            (0 until arr.length()).map { marketTrack(arr.getJSONObject(it)) }
        }
        return br.lorbevex.app.Market(list("mine"), list("received"), list("market"))
    }

    /** Baixa uma pista pública da comunidade. */
    fun installRaceTrack(id: String): br.lorbevex.app.MarketTrack =
        marketTrack(JSONObject(request("POST", "/race/tracks/$id/install", JSONObject())))

    /** Resgata um código de convite de pista. */
    fun joinRaceInvite(code: String): br.lorbevex.app.MarketTrack =
        marketTrack(JSONObject(request("POST", "/race/invite", JSONObject().put("code", code))))

    private fun marketTrack(o: JSONObject) = br.lorbevex.app.MarketTrack(
        id = o.getString("id"), name = o.getString("name"),
        circuit = o.getBoolean("circuit"), city = if (o.isNull("city")) null else o.optString("city").ifEmpty { null },
        state = if (o.isNull("state")) null else o.optString("state").ifEmpty { null },
        description = if (o.isNull("description")) null else o.optString("description").ifEmpty { null },
        radius = o.getInt("radius"), rev = o.getInt("rev"),
        visibility = o.getString("visibility"), mine = o.getBoolean("mine"),
        start = GeoPoint.fromJson(o.getJSONObject("start"))!!,
        end = GeoPoint.fromJson(o.optJSONObject("end")),
        inviteCode = if (o.isNull("invite_code")) null else o.optString("invite_code").ifEmpty { null },
        owner = o.optString("owner"), laps = o.optLong("laps"),
        km = if (o.isNull("km")) null else o.getDouble("km"),
        sectors = o.optInt("sectors", 3),
        sectorPts = o.optJSONArray("sector_points")?.let { arr ->
            (0 until arr.length()).mapNotNull { GeoPoint.fromJson(arr.optJSONObject(it)) }
        } ?: emptyList(),
    )

    /** Posta uma volta: tempo total, com setores e tempo de reação opcionais. */
    fun postRaceLap(trackId: String, rev: Int, car: String, src: String, totalMs: Long, sectorsMs: LongArray?, shared: Boolean, reactionMs: Long? = null) {
        val body = JSONObject()
            .put("rev", rev).put("car", car).put("src", src)
            .put("total_ms", totalMs).put("shared", shared)
        // Sector splits and reaction time are omitted when null, not sent as JSON null.
        if (sectorsMs != null) body.put("sectors", JSONArray(sectorsMs.toList()))
        if (reactionMs != null) body.put("reaction_ms", reactionMs)
        request("POST", "/race/tracks/$trackId/laps", body)
    }

    /** Ranking da pista: total, por setor e/ou por origem. */
    data class RankRow(val name: String, val car: String, val src: String, val ms: Long, val me: Boolean)

    fun raceRanking(trackId: String, sector: Int?, src: String?): List<RankRow> {
        /**
         * Examples: sector=2 with src="obd" gives "sector=2&src=obd"; sector only gives
         * "sector=2&"; neither gives an empty query after "?".
         */
        val q = buildString {
            if (sector != null) append("sector=$sector&")
            if (src != null) append("src=$src")
        }
        val o = JSONObject(request("GET", "/race/tracks/$trackId/ranking?$q"))
        val arr = o.getJSONArray("rows")
        return (0 until arr.length()).map {
            val r = arr.getJSONObject(it)
            RankRow(r.getString("name"), r.optString("car"), r.getString("src"),
                r.getLong("ms"), r.optBoolean("me"))
        }
    }

    /** Marca presença na pista; com visible=false só a saída é enviada. */
    fun racePresence(trackId: String, visible: Boolean, car: String, src: String, bestMs: Long?, lap: Int?, state: String) {
        val body = JSONObject().put("visible", visible)
        // With visible=false only {"visible":false} is sent; car, src, state, best lap and lap
        // count are left out.
        if (visible) {
            body.put("car", car).put("src", src).put("state", state)
            if (bestMs != null) body.put("best_ms", bestMs)
            if (lap != null) body.put("lap", lap)
        }
        request("PUT", "/race/tracks/$trackId/presence", body)
    }

    data class NearRow(val name: String, val car: String, val src: String, val bestMs: Long?, val lap: Int?, val state: String)
    data class NearResult(val hidden: Boolean, val rows: List<NearRow>)

    fun raceNearby(trackId: String): NearResult {
        val o = JSONObject(request("GET", "/race/tracks/$trackId/nearby"))
        val arr = o.getJSONArray("rows")
        val rows = (0 until arr.length()).map {
            val r = arr.getJSONObject(it)
            NearRow(r.getString("name"), r.optString("car"), r.getString("src"),
                if (r.isNull("best_ms")) null else r.getLong("best_ms"),
                if (r.isNull("lap")) null else r.getInt("lap"), r.optString("state"))
        }
        /**
         * An absent `hidden` flag is read as false.
         */
        return NearResult(o.optBoolean("hidden"), rows)
    }

    fun deleteRaceTrack(trackId: String) {
        request("DELETE", "/race/tracks/$trackId")
    }

    /** Registra o aceite dos Termos. */
    fun acceptTerms() {
        request("POST", "/me/terms", JSONObject().put("accept_terms", true))
    }

    /** Exclui a conta definitivamente. Exige a senha atual. */
    fun deleteAccount(password: String) {
        // Calls call() directly and ignores the response body. The token and cache are cleared
        // only if the delete succeeded, since any error throws before these lines.
        call("DELETE", "/me", JSONObject().put("password", password), auth = true)
        prefs.token = null
        clearHttpCache()
    }

    /** Exclui uma viagem por API autenticada. */
    fun deleteTrip(id: String) {
        // The cache is cleared only after a successful delete, so cached responses that still list
        // the trip are dropped.
        request("DELETE", "/trips/$id")
        clearHttpCache()
    }

    /** Exportação dos dados da conta: copia a resposta autenticada para [out]. */
    fun exportData(out: OutputStream) {
        // A derived client reuses the shared connection pool and HTTP cache but allows up to 5
        // minutes between reads and 10 minutes overall, for large exports.
        val exportClient = client.newBuilder()
            .readTimeout(5, TimeUnit.MINUTES)
            .callTimeout(10, TimeUnit.MINUTES)
            .build()
        val req = Request.Builder().url(prefs.server + "/api/v1/me/export")
        prefs.token?.let { req.header("Authorization", "Bearer $it") }
        // This path bypasses call(): ServerStatus is not updated either way, and IOException
        // propagates without being recorded.
        exportClient.newCall(req.build()).execute().use { resp ->
            if (!resp.isSuccessful) {
                val text = resp.body?.string().orEmpty()
                // Only `error` is read here, not `message`. With an empty or non-JSON body the
                // message is "HTTP <code>".
                val msg = runCatching { JSONObject(text).optString("error") }
                    .getOrNull()?.ifEmpty { null } ?: "HTTP ${resp.code}"
                throw ApiException(resp.code, msg, text)
            }
            // The body is streamed straight into [out] without buffering it in memory. [out] is
            // left open, and a missing body writes nothing.
            resp.body?.byteStream()?.use { input -> input.copyTo(out) }
        }
    }

    /** Atualiza o nome. */
    fun updateName(name: String) {
        request("PATCH", "/me", JSONObject().put("name", name.trim()))
    }

    /** Troca a senha (exige a atual). */
    fun changePassword(current: String, password: String) {
        request("POST", "/me/password", JSONObject().put("current", current).put("password", password))
    }

    /** Envia a foto do perfil (JPEG) em base64. */
    fun uploadPhoto(jpeg: ByteArray) {
        request("PUT", "/me/photo", JSONObject().put("data", Base64.encodeToString(jpeg, Base64.NO_WRAP)))
    }

    fun removePhoto() {
        request("DELETE", "/me/photo")
    }

    /** Baixa a foto do perfil (JPEG), ou null quando não há. */
    fun photo(): ByteArray? = try {
        call("GET", "/me/photo", null, auth = true)
    } catch (e: ApiException) {
        // Only a 404 means "no photo" and yields null. Every other failure, including an HTML 404
        // turned into 503 by call(), is rethrown.
        if (e.code == 404) null else throw e
    }

    /** Resultado de uma métrica do backend. */
    class Metric(val value: Double?, val readings: Long, val partial: Boolean)

    /**
     * `GET /me/metric`: agrega [expr] nos últimos [days] dias. Com [agg]=count e [op] informado,
     * envia também a comparação [op]/[limit].
     */
    fun metric(expr: String, agg: String, days: Int, op: String = "", limit: Double = 0.0): Metric {
        var path = "/me/metric?agg=$agg&days=$days&expr=${URLEncoder.encode(expr, "UTF-8")}"
        /**
         * The comparison is sent only for count with a non-empty op. Example: agg=count, days=7,
         * op=gt, limit=3.5 adds "&op=gt&value=3.5". `expr` is URL-encoded; `op` is not.
         */
        if (agg == "count" && op.isNotEmpty()) path += "&op=$op&value=$limit"
        val o = JSONObject(request("GET", path))
        return Metric(
            if (o.isNull("value")) null else o.getDouble("value"),
            o.optLong("readings"),
            o.optBoolean("truncated"),
        )
    }

    /** Resumo: frota, viagens, última viagem e uso das chaves de IA. */
    fun summary(days: Int? = null): Summary {
        val path = if (days == null) "/me/summary" else "/me/summary?days=$days"
        val o = JSONObject(request("GET", path))
        val last = o.optJSONObject("last_trip")
        val ai = o.getJSONObject("ai")
        return Summary(
            vehicles = o.getInt("vehicles"), owned = o.getInt("owned"), shared = o.getInt("shared"),
            driversWithMe = o.getInt("drivers_with_me"), trips = o.getLong("trips"),
            roadSeconds = o.getLong("road_seconds"), samples = o.getLong("samples"),
            dtcs30d = o.getInt("dtcs_30d"),
            lastTrip = last?.let {
                LastTrip(it.getString("vehicle_id"), it.getString("vehicle"), it.getLong("started_at"))
            },
            aiTokens = ai.getInt("tokens"), aiConnected = ai.getInt("connected"),
            aiLastUsed = if (ai.isNull("last_used")) null else ai.getLong("last_used"),
        )
    }

    /** Cria token de IA e devolve o token. */
    fun createAiToken(label: String): String =
        JSONObject(request("POST", "/auth/mcp-token", JSONObject().put("label", label))).getString("token")

    /** Chaves de IA do usuário (sem o token). */
    fun aiTokens(): List<AiToken> {
        val arr = JSONArray(request("GET", "/auth/mcp-tokens"))
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            AiToken(
                id = o.getString("id"), label = o.optString("label").ifEmpty { "IA" },
                client = if (o.isNull("client")) null else o.getString("client").ifEmpty { null },
                createdAt = o.getLong("created_at"), expiresAt = o.getLong("expires_at"),
                firstUsed = if (o.isNull("first_used")) null else o.getLong("first_used"),
                lastUsed = if (o.isNull("last_used")) null else o.getLong("last_used"),
                uses = o.optInt("uses"),
            )
        }
    }

    /** Revoga uma chave de IA. */
    fun revokeAiToken(id: String) {
        request("DELETE", "/auth/mcp-tokens/$id")
    }

    /** Converte o veículo e o registra no GearSpecStore. */
    private fun parseVehicle(o: JSONObject): Vehicle {
        val v = parseVehicleRaw(o)
        // Every vehicle parsed through here, whether listed, created, updated, joined or
        // configured, refreshes GearSpecStore.
        GearSpecStore.remember(v)
        return v
    }

    private fun parseVehicleRaw(o: JSONObject) = Vehicle(
        id = o.getString("id"), name = o.getString("name"), profile = o.getString("profile"),
        make = if (o.isNull("make")) null else o.optString("make").ifEmpty { null },
        model = if (o.isNull("model")) null else o.optString("model").ifEmpty { null },
        year = if (o.isNull("year")) null else o.optInt("year"),
        obdProtocol = if (o.isNull("obd_protocol")) null else o.optString("obd_protocol").ifEmpty { null },
        plate = if (o.isNull("plate")) null else o.getString("plate").ifEmpty { null },
        role = o.optString("role", "owner"), members = o.optInt("members", 1),
        otherAccount = o.optBoolean("other_account", false),
        drivetrain = o.optJSONObject("drivetrain"),
        shift = o.optJSONObject("shift"),
        // `gear_anchor`: âncora de calibração das marchas; null quando não há âncora.
        gearAnchor = if (o.isNull("gear_anchor")) null else o.optDouble("gear_anchor"),
        mergeInto = o.optJSONArray("merge_into")?.let { arr ->
            (0 until arr.length()).map { i ->
                val d = arr.getJSONObject(i)
                d.getString("id") to d.getString("name")
            }
        } ?: emptyList(),
    )

    /** Garagem do usuário. */
    fun vehicles(): List<Vehicle> {
        val arr = JSONArray(request("GET", "/vehicles"))
        return (0 until arr.length()).map { parseVehicle(arr.getJSONObject(it)) }
    }

    /** Catálogo fixo de veículos cadastráveis (id → label). */
    fun catalog(): List<Pair<String, String>> {
        val arr = JSONArray(request("GET", "/catalog/vehicles"))
        return (0 until arr.length()).map { arr.getJSONObject(it).let { o -> o.getString("id") to o.getString("label") } }
    }

    /** Catálogo público de ECUs. JSON cru. */
    fun ecus(): String {
        val json = request("GET", "/catalog/ecus")
        // Persiste o catálogo em Prefs.
        prefs.ecuCatalog = json
        return json
    }

    /** Marcas do catálogo de referência. */
    fun makes(): List<String> {
        val arr = JSONArray(request("GET", "/catalog/makes"))
        return (0 until arr.length()).map { arr.getString(it) }
    }

    /** Cadastra um veículo. */
    fun createVehicle(
        name: String, profile: String?, plate: String?,
        make: String? = null, model: String? = null, year: Int? = null,
    ): Vehicle {
        val body = JSONObject().put("name", name)
        if (profile != null) body.put("profile", profile)
        // Blank optional fields are omitted. make and model are trimmed, while plate is sent as
        // given.
        if (!make.isNullOrBlank()) body.put("make", make.trim())
        if (!model.isNullOrBlank()) body.put("model", model.trim())
        if (year != null) body.put("year", year)
        if (!plate.isNullOrBlank()) body.put("plate", plate)
        return parseVehicle(JSONObject(request("POST", "/vehicles", body)))
    }

    /** Salva o protocolo de diagnóstico descoberto e os PIDs suportados. */
    fun saveProtocol(vehicleId: String, protocol: String, pids: Set<Int>) {
        request(
            "PUT", "/vehicles/$vehicleId/protocol",
            JSONObject()
                .put("protocol", protocol)
                .put("pids", JSONArray(pids.sorted())),
        )
    }

    /** Lê as definições Mode 22 privadas do usuário para o veículo. */
    fun pidDefs(vehicleId: String): JSONObject =
        JSONObject(request("GET", "/vehicles/$vehicleId/pid-defs"))

    /** Salva (insere/substitui pela chave) uma definição Mode 22 PRIVADA do usuário. */
    fun savePidDef(vehicleId: String, def: PidDef) {
        request("PUT", "/vehicles/$vehicleId/pid-defs/${def.key}", def.json())
    }

    /** Remove uma definição Mode 22 privada pela chave. */
    fun deletePidDef(vehicleId: String, key: String) {
        request("DELETE", "/vehicles/$vehicleId/pid-defs/$key")
    }

    /** Prévia por placa (privada). */
    data class PlateCheck(val valid: Boolean, val otherAccount: Boolean, val mine: List<Pair<String, String>>)
    fun checkPlate(plate: String): PlateCheck {
        val o = JSONObject(request("GET", "/vehicles/check-plate?plate=${URLEncoder.encode(plate, "UTF-8")}"))
        return PlateCheck(
            o.optBoolean("valid"),
            o.optBoolean("other_account"),
            o.optJSONArray("mine")?.let { arr ->
                (0 until arr.length()).map { arr.getJSONObject(it).let { d -> d.getString("id") to d.getString("name") } }
            } ?: emptyList(),
        )
    }

    /** Gera código para convidar motoristas. */
    fun invite(vehicleId: String): String =
        JSONObject(request("POST", "/vehicles/$vehicleId/invites")).getString("code")

    /** Envia um convite de acesso a um e-mail. */
    fun inviteByEmail(vehicleId: String, email: String) {
        request(
            "POST",
            "/vehicles/$vehicleId/invites/email",
            JSONObject().put("email", email),
        )
    }

    /** Entra num veículo compartilhado com o código de convite. */
    fun join(code: String): Vehicle =
        parseVehicle(JSONObject(request("POST", "/vehicles/join", JSONObject().put("code", code))))

    /** Motoristas de um veículo. */
    data class Member(val userId: String, val name: String, val role: String, val you: Boolean)
    fun members(vehicleId: String): List<br.lorbevex.app.Member> {
        val arr = JSONArray(request("GET", "/vehicles/$vehicleId/members"))
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // `email` is read only when `name` is empty or absent, so it is required only then.
            br.lorbevex.app.Member(o.getString("user_id"), o.optString("name").ifEmpty { o.getString("email") },
                o.getString("role"), o.optBoolean("you"))
        }
    }

    /** Remove um motorista do veículo. */
    fun removeMember(vehicleId: String, userId: String) {
        request("DELETE", "/vehicles/$vehicleId/members/$userId")
    }

    /** Mescla um cadastro neste veículo. Retorna quantos registros foram movidos. */
    fun merge(sourceId: String, targetId: String): Int =
        JSONObject(
            request("POST", "/vehicles/$sourceId/merge", JSONObject().put("into", targetId)),
        ).getInt("moved")

    /** Remove o veículo. */
    fun deleteVehicle(id: String) {
        request("DELETE", "/vehicles/$id")
    }

    /** Viagens de um veículo. */
    fun trips(vehicleId: String): List<Trip> {
        val arr = JSONArray(request("GET", "/vehicles/$vehicleId/trips"))
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            Trip(
                o.getString("id"),
                o.getLong("started_at"),
                if (o.isNull("ended_at")) null else o.getLong("ended_at"),
                if (o.isNull("last_sample_at")) null else o.getLong("last_sample_at"),
                if (o.isNull("driver")) null else o.getString("driver"),
                if (o.isNull("name")) null else o.optString("name").ifEmpty { null },
            )
        }
    }

    /** Atualiza os dados do veículo. */
    fun updateVehicle(id: String, name: String, plate: String, make: String?, model: String?, year: Int?): Vehicle {
        // The PATCH always sends every field. A null make or model goes as "" and a null year as
        // JSON null, rather than being left out.
        val body = JSONObject().put("name", name).put("plate", plate)
            .put("make", make ?: "").put("model", model ?: "")
            .put("year", year ?: JSONObject.NULL)
        return parseVehicle(JSONObject(request("PATCH", "/vehicles/$id", body)))
    }

    /** Grava a configuração de câmbio do veículo; vazia remove. */
    fun setDrivetrain(id: String, spec: GearSpec): Vehicle {
        // An empty spec is sent as JSON null, which is how the drivetrain configuration is
        // removed.
        val body = JSONObject().put("drivetrain", if (spec.isEmpty) JSONObject.NULL else spec.toJson())
        return parseVehicle(JSONObject(request("PATCH", "/vehicles/$id", body)))
    }

    /** Grava a configuração das trocas de marcha do veículo. */
    fun setShift(id: String, cfg: ShiftCfg): Vehicle =
        parseVehicle(JSONObject(request("PUT", "/vehicles/$id/shift", cfg.toJson())))

    /** Envia a âncora de calibração das marchas. */
    fun putGearAnchor(id: String, anchor: Double) {
        request("PUT", "/vehicles/$id/gear-anchor", JSONObject().put("anchor", anchor))
    }

    /** Renomeia uma sessão gravada. */
    fun renameTrip(tripId: String, name: String) {
        request("PUT", "/trips/$tripId/name", JSONObject().put("name", name))
    }

    /** Viagem ao vivo do veículo: id, status e idade dos dados (s); null sem dados. */
    data class LiveTrip(val tripId: String, val status: String, val ageS: Double)

    fun liveTrip(vehicleId: String): LiveTrip? {
        val o = JSONObject(request("GET", "/vehicles/$vehicleId/live"))
        val status = o.optString("status", "no_data")
        /**
         * Both "no_data" and a missing or null trip_id count as no live trip.
         */
        if (status == "no_data" || o.isNull("trip_id")) return null
        return LiveTrip(o.getString("trip_id"), status, o.optDouble("age_s", 0.0))
    }

    /** Amostras de uma viagem e o cursor `next_after` do servidor (null = fim do histórico). */
    fun tripSamples(tripId: String, maxPoints: Int? = null, after: Long? = null): Pair<List<TripSample>, Long?> {
        // Query order is max_points, after, then the fixed limit. Example: maxPoints=500,
        // after=1000 gives "max_points=500&after=1000&limit=20000".
        val qs = buildList {
            maxPoints?.let { add("max_points=$it") }
            after?.let { add("after=$it") }
            add("limit=20000")
        }.joinToString("&")
        val o = JSONObject(request("GET", "/trips/$tripId/samples?$qs"))
        val arr = o.getJSONArray("samples")
        val samples = (0 until arr.length()).map { i ->
            val s = arr.getJSONObject(i)
            TripSample(
                t = s.getLong("t"),
                lat = if (s.isNull("lat")) null else s.getDouble("lat"),
                lon = if (s.isNull("lon")) null else s.getDouble("lon"),
                speed = if (s.isNull("spd")) null else s.getDouble("spd"),
                pids = buildMap {
                    s.optJSONObject("pids")?.let { p ->
                        val keys = p.keys()
                        // JSON nulls and values optDouble cannot read as numbers (NaN) are
                        // skipped, so a PID missing from the map means no reading.
                        while (keys.hasNext()) { val k = keys.next(); if (!p.isNull(k)) p.optDouble(k).takeIf { !it.isNaN() }?.let { put(k, it) } }
                    }
                },
            )
        }
        // A null cursor means the history is complete. Otherwise pass it back as [after] to fetch
        // the next page.
        val nextAfter = if (o.isNull("next_after")) null else o.getLong("next_after")
        return samples to nextAfter
    }

    fun liveStatus(vehicleId: String): String =
        JSONObject(request("GET", "/vehicles/$vehicleId/live")).optString("status", "no_data")

    /** Análise de uma viagem (`GET /trips/{id}/analysis`):
     *  veredito + duração + achados (severidade, título). */
    data class TripAnalysis(val verdict: String, val durationS: Long, val findings: List<Pair<String, String>>)

    fun analysis(tripId: String): TripAnalysis {
        val o = JSONObject(request("GET", "/trips/$tripId/analysis"))
        // Missing `findings` yields an empty list, and missing `summary` yields a duration of 0.
        val arr = o.optJSONArray("findings") ?: JSONArray()
        val summary = o.optJSONObject("summary")
        return TripAnalysis(
            verdict = o.optString("verdict"),
            durationS = summary?.optLong("duration_s") ?: 0,
            findings = (0 until arr.length()).map { arr.getJSONObject(it).let { f ->
                f.optString("severity") to f.optString("title")
            } },
        )
    }

    /** Abre uma viagem para o dispositivo, vinculada ao veículo. */
    fun startTrip(vehicleId: String, device: String): String =
        JSONObject(request("POST", "/vehicles/$vehicleId/trips", JSONObject().put("device", device)))
            .getString("id")

    /** Encerra a viagem. */
    fun endTrip(tripId: String) {
        request("POST", "/trips/$tripId/end")
    }

    /**
     * Envia amostras + DTCs ao servidor. [dtcs] são pares (código, tipo).
     * Devolve o `next_trip_id` da resposta, ou null quando vazio.
     * @throws ApiException se a requisição falhar
     */
    fun sendSamples(tripId: String, samples: List<JSONObject>, dtcs: List<Pair<String, String>>): String? {
        val body = JSONObject().put("samples", JSONArray(samples))
        if (dtcs.isNotEmpty()) {
            // `dtcs` is left out entirely when there are no trouble codes.
            body.put("dtcs", JSONArray(dtcs.map { (code, kind) ->
                JSONObject().put("code", code).put("kind", kind)
            }))
        }
        // An empty, absent or JSON null `next_trip_id` becomes null.
        return JSONObject(request("POST", "/trips/$tripId/samples", body))
            .let { if (it.isNull("next_trip_id")) null else it.optString("next_trip_id").ifEmpty { null } }
    }

    /** Envia frames CAN capturados durante a viagem, com o instante inicial [t0]. */
    fun sendCanFrames(tripId: String, t0: Long, frames: String) {
        request("POST", "/trips/$tripId/can-frames",
            JSONObject().put("t0", t0).put("frames", frames))
    }

    // ====================== Definições de sinais CAN — marketplace =====

    /** Busca definições de sinais publicadas; [query] vazia lista todas. */
    fun signalDefs(query: String = ""): List<SignalDefInfo> {
        // A blank query sends no `q` parameter; otherwise the query is trimmed and URL-encoded.
        val q = if (query.isBlank()) "" else "?q=" + URLEncoder.encode(query.trim(), "UTF-8")
        val arr = JSONArray(request("GET", "/signal-defs$q"))
        return (0 until arr.length()).map { parseSignalDef(arr.getJSONObject(it)) }
    }

    /** Definições publicadas pelo usuário. */
    fun mySignalDefs(): List<SignalDefInfo> {
        val arr = JSONArray(request("GET", "/signal-defs/mine"))
        return (0 until arr.length()).map { parseSignalDef(arr.getJSONObject(it)) }
    }

    /** Definições instaladas pelo usuário, com a versão instalada e a mais recente. */
    fun installedSignalDefs(): List<InstalledSignalDef> {
        val arr = JSONArray(request("GET", "/signal-defs/installed"))
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            InstalledSignalDef(
                o.getString("id"), o.getString("title"),
                o.getInt("installed_version"), o.getInt("latest_version"),
                o.getBoolean("update_available"), o.getBoolean("accessible"),
                o.getString("status"),
            )
        }
    }

    /** Instala uma definição (versão mais recente quando [version] é null). Retorna a versão instalada. */
    fun installSignalDef(id: String, title: String, version: Int? = null): Int {
        // Without [version] the body is "{}", and the server picks the latest version.
        val body = if (version != null) JSONObject().put("version", version) else JSONObject()
        val o = JSONObject(request("POST", "/signal-defs/$id/install", body))
        val def = o.getJSONObject("definition").toString()
        // Definição que o app não consegue interpretar: desfaz a instalação no servidor.
        try {
            // The definition is parsed locally before anything is stored. Only
            // IllegalArgumentException triggers the server-side rollback; other exceptions
            // propagate with the install left on the server.
            CanSignals.parse(def)
        } catch (e: IllegalArgumentException) {
            // The rollback is best-effort. Its own failure is swallowed so the original parse
            // error is the one thrown.
            runCatching { request("DELETE", "/signal-defs/$id/install") }
            throw e
        }
        val installed = o.getInt("version")
        // Prefs is written only after the definition parsed, so an unreadable definition is never
        // stored locally.
        prefs.saveCanDef(id, def, installed, title)
        return installed
    }

    /** Desinstala a definição; 404 no servidor conta como já desinstalada. */
    fun uninstallSignalDef(id: String) {
        try {
            request("DELETE", "/signal-defs/$id/install")
        } catch (e: ApiException) {
            // Any other error leaves the local copy in Prefs untouched, so local and server state
            // stay in step.
            if (e.code != 404) throw e
        }
        // Reached on success or 404, so a definition already gone on the server is still removed
        // locally.
        prefs.removeCanDef(id)
    }

    /** Texto iniciado por "{" vai como definição JSON; o resto como DBC, com os [canIds] opcionais. */
    private fun sourceBody(body: JSONObject, text: String, canIds: List<Int>): JSONObject {
        val trimmed = text.trim()
        // Text starting with "{" is parsed here, so malformed JSON throws JSONException before any
        // request. DBC text is sent untrimmed, as entered.
        if (trimmed.startsWith("{")) body.put("definition", JSONObject(trimmed)) else body.put("dbc", text)
        // can_ids go only with DBC sources; they are dropped for JSON definitions.
        if (canIds.isNotEmpty() && !trimmed.startsWith("{")) body.put("can_ids", JSONArray(canIds))
        return body
    }

    /** Valida uma definição no servidor: erros, avisos e número de sinais. */
    fun validateSignalDef(text: String, canIds: List<Int>): DefCheck {
        val o = JSONObject(request("POST", "/signal-defs/validate", sourceBody(JSONObject(), text, canIds)))
        val ok = o.getBoolean("ok")
        val errors = issues(o.optJSONArray("errors"))
        val warns = warnings(o.optJSONArray("warnings"))
        // The signal count comes from the normalised definition the server returns, and is 0 when
        // it returns none.
        val signals = o.optJSONObject("definition")?.optJSONArray("signals")?.length() ?: 0
        return DefCheck(ok, errors, warns, signals)
    }

    /** Publica uma definição nova. Retorna o id. */
    fun publishSignalDef(listing: SignalListing, text: String, canIds: List<Int>, changelog: String?): String {
        // Optional listing fields are left out when null rather than sent as JSON null.
        val body = JSONObject().put("title", listing.title).put("visibility", listing.visibility)
        listing.description?.let { body.put("description", it) }
        listing.make?.let { body.put("make", it) }
        listing.model?.let { body.put("model", it) }
        listing.ecu?.let { body.put("ecu", it) }
        listing.yearFrom?.let { body.put("year_from", it) }
        listing.yearTo?.let { body.put("year_to", it) }
        if (changelog != null) body.put("changelog", changelog)
        return JSONObject(request("POST", "/signal-defs", sourceBody(body, text, canIds))).getString("id")
    }

    /** Publica uma nova versão da definição. Retorna o número da versão. */
    fun addSignalDefVersion(id: String, text: String, canIds: List<Int>, changelog: String?): Int {
        val body = JSONObject()
        if (changelog != null) body.put("changelog", changelog)
        return JSONObject(request("POST", "/signal-defs/$id/versions", sourceBody(body, text, canIds)))
            .getInt("version")
    }

    fun setSignalDefVisibility(id: String, visibility: String) {
        request("PATCH", "/signal-defs/$id", JSONObject().put("visibility", visibility))
    }

    fun setSignalDefPublished(id: String, published: Boolean) {
        request("PATCH", "/signal-defs/$id",
            JSONObject().put("status", if (published) "active" else "unpublished"))
    }

    fun deleteSignalDef(id: String) {
        request("DELETE", "/signal-defs/$id")
    }

    /** Gera código de convite para uma definição. */
    fun signalDefInvite(id: String): String =
        JSONObject(request("POST", "/signal-defs/$id/invites")).getString("code")

    /** Resgata um convite de definição. Retorna o título. */
    fun joinSignalDef(code: String): String =
        JSONObject(request("POST", "/signal-defs/join", JSONObject().put("code", code))).getString("title")

    /** Usuários com acesso à definição (user_id, nome). */
    fun signalDefAccess(id: String): List<Pair<String, String>> {
        val arr = JSONArray(request("GET", "/signal-defs/$id/access"))
        return (0 until arr.length()).map {
            arr.getJSONObject(it).let { o -> o.getString("user_id") to o.getString("name") }
        }
    }

    fun revokeSignalDefAccess(id: String, userId: String) {
        request("DELETE", "/signal-defs/$id/access/$userId")
    }

    /** Erros de validação como "caminho: mensagem". */
    private fun issues(a: JSONArray?): List<String> =
        if (a == null) emptyList() else (0 until a.length()).map {
            val o = a.getJSONObject(it)
            // Example: path "signals[0]" with message "bad length" gives "signals[0]: bad length";
            // an empty path gives only the message.
            val path = o.optString("path")
            (if (path.isEmpty()) "" else "$path: ") + o.optString("message")
        }

    private fun warnings(a: JSONArray?): List<String> =
        if (a == null) emptyList() else (0 until a.length()).map { a.getString(it) }

    /** Erros de validação de uma ApiException 422; vazio nos demais casos. */
    fun definitionIssues(e: ApiException): List<String> {
        val body = e.body
        return if (e.code == 422 && body != null) {
            // A 422 body that is not JSON, or has malformed entries, yields an empty list instead
            // of throwing.
            runCatching { issues(JSONObject(body).optJSONArray("errors")) }.getOrDefault(emptyList())
        } else {
            emptyList()
        }
    }

    fun reportSignalDef(id: String, reason: String) {
        request("POST", "/signal-defs/$id/report", JSONObject().put("reason", reason))
    }

    private fun parseSignalDef(o: JSONObject) = SignalDefInfo(
        o.getString("id"),
        o.getString("title"),
        if (o.isNull("make")) null else o.optString("make").ifEmpty { null },
        if (o.isNull("model")) null else o.optString("model").ifEmpty { null },
        o.optString("owner_name"),
        o.getInt("signal_count"),
        o.getInt("latest_version"),
        o.getInt("installs"),
        o.getString("visibility"),
        if (o.isNull("role")) null else o.optString("role").ifEmpty { null },
        o.optString("status", "active"),
    )
}
