/*
 * Exercises the app's Api client end to end against an in-process Backend. Each test gets a fresh
 * backend on a free port, a Prefs on the Robolectric application and an Api built on that Prefs.
 * Register, login and logout act on the token kept in Prefs, so later calls run as whichever
 * account last registered or logged in. Failures surface as ApiException: its message carries the
 * server's error key and its code a status number, and apiError turns an expected failure into a
 * value to assert on. One test swaps the backend for a raw HttpServer to check how JSON nulls are
 * read.
 */
package br.lorbevex.app

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.backend.Backend

/** The app's own Api client against the backend stand-in, started in-process on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ApiTest {
    /**
     * Recreated in setUp for each test, so no accounts, mails or trips carry over between tests.
     */
    private lateinit var backend: Backend
    private lateinit var prefs: Prefs
    private lateinit var api: Api

    @Before fun setUp() {
        backend = Backend()
        // Port 0 lets the system pick a free port, and start returns it; the obd.server property
        // built from it is set before the Api below is made.
        System.setProperty("obd.server", "http://127.0.0.1:${backend.start(0)}")
        prefs = Prefs(RuntimeEnvironment.getApplication())
        // The Api shares this Prefs instance with the test, so checks on prefs.token see what
        // login and logout stored.
        api = Api(prefs)
    }

    /**
     * Clearing the property keeps this backend's address from leaking into later tests in the same
     * JVM.
     */
    @After fun tearDown() { backend.stop(); System.clearProperty("obd.server") }

    /** The last code the stand-in e-mailed to [email]. */
    private fun mailedCode(email: String) =
        Regex("\\d{6}").find(backend.mails.last { it.first == email }.second)!!.value

    private fun signUp(email: String, verify: Boolean = false) {
        api.register(email, "segredo123", email.substringBefore('@'))
        // The code is taken from the latest mail to this address, so this must come after register
        // has sent one.
        if (verify) api.verifyEmail(mailedCode(email))
    }

    private fun apiError(block: () -> Unit): ApiException {
        try { block() } catch (e: ApiException) { return e }
        // Kotlin sees the Java fail as returning normally, so the throw is what lets the function
        // end without an ApiException to return.
        fail("no ApiException"); throw AssertionError()
    }

    @Test fun registerVerifyLoginMe() {
        // The name is sent padded with spaces; the me() check further down expects it trimmed to
        // "Ana".
        assertTrue(api.register("ana@example.com", "segredo123", " Ana "))
        // Right after register the session already works, while the account still awaits its
        // e-mail code.
        assertTrue(api.me().needsEmailCode)
        assertEquals("wrong_code", apiError { api.verifyEmail("000000x") }.message)
        api.verifyEmail(mailedCode("ana@example.com"))
        api.logout()
        // Logout clears the stored token, so the failed login that follows starts with no session.
        assertNull(prefs.token)
        assertEquals("invalid_credentials", apiError { api.login("ana@example.com", "errada123") }.message)
        api.login("ana@example.com", "segredo123")
        val me = api.me()
        assertEquals("ana@example.com", me.email)
        assertEquals("Ana", me.name)
        assertFalse(me.needsEmailCode)
        // A fresh account has no entitlement, and a purchase token the backend doesn't know grants
        // none.
        assertFalse(api.subscription().entitled)
        assertFalse(api.verifyPurchase("token-de-compra").entitled)
    }

    @Test fun vehicleCreatedListedSharedAndJoined() {
        signUp("dono@example.com")
        // The plate comes back normalised: "abc-1d23" becomes "ABC1D23", upper-cased and without
        // the dash.
        val v = api.createVehicle("Gol", null, "abc-1d23", "VW", "Gol", 2012)
        assertEquals("ABC1D23", v.plate)
        assertEquals(listOf(v.id), api.vehicles().map { it.id })
        // The same plate typed plainly is refused, so uniqueness is checked on the normalised
        // form.
        assertEquals("plate_in_use", apiError { api.createVehicle("Outro", null, "ABC1D23") }.message)
        val code = api.invite(v.id)

        // Registering a second account moves the session to it, so the plate check and join run as
        // the driver.
        signUp("motorista@example.com")
        assertTrue(api.checkPlate("ABC1D23").otherAccount)
        val joined = api.join(code)
        assertEquals(v.id, joined.id)
        assertEquals("driver", joined.role)
        assertEquals("invalid_code", apiError { api.join("NOPE2345") }.message)

        // Logging back in as the owner makes the you flag and the member count refer to the
        // owner's view.
        api.login("dono@example.com", "segredo123")
        val members = api.members(v.id)
        assertEquals(2, members.size)
        assertEquals(listOf("owner"), members.filter { it.you }.map { it.role })
        assertEquals(2, api.vehicles().single().members)
        // A vehicle that has other members can't be deleted.
        assertEquals("has_members", apiError { api.deleteVehicle(v.id) }.message)
    }

    @Test fun tripStartedSampledEndedAndReadBack() {
        signUp("piloto@example.com", verify = true)
        val v = api.createVehicle("Vectra", "vectra_gls_99", null)
        val trip = api.startTrip(v.id, "elm327")
        // t0 is set 20 s back so the 20 samples, one per second, all lie in the past.
        val t0 = System.currentTimeMillis() - 20_000
        val samples = (0 until 20).map { i ->
            JSONObject().put("t", t0 + i * 1000L).put("lat", -23.5 + i * 1e-4).put("lon", -46.6).put("spd", 40.0 + i)
                .put("pids", JSONObject().put("rpm", 2000.0 + i * 100).put("coolant", 90.0 + i))
        }
        // Each DTC is a code paired with its state; the null result means the server named no next
        // trip.
        assertNull(api.sendSamples(trip, samples, listOf("P0301" to "stored")))
        assertEquals("live", api.liveStatus(v.id))
        assertEquals(trip, api.liveTrip(v.id)?.tripId)

        // With all 20 samples returned at once, the second value is null.
        val (back, next) = api.tripSamples(trip)
        assertNull(next)
        assertEquals(20, back.size)
        // Sample 5 was built with t0 + 5·1000, speed 40 + 5 = 45 and rpm 2000 + 5·100 = 2500.
        assertEquals(t0 + 5000, back[5].t)
        assertEquals(45.0, back[5].speed!!, 1e-9)
        assertEquals(2500.0, back[5].pids["rpm"]!!, 1e-9)
        // Asking for at most 10 points thins the 20 samples to exactly 10.
        assertEquals(10, api.tripSamples(trip, maxPoints = 10).first.size)

        api.endTrip(trip)
        assertEquals("trip_ended", apiError { api.sendSamples(trip, samples, emptyList()) }.message)
        assertNull(api.liveTrip(v.id))
        assertNotNull(api.trips(v.id).single().endedAt)
        val a = api.analysis(trip)
        // The stored P0301 sent with the samples makes the verdict problem and appears in a
        // problem finding.
        assertEquals("problem", a.verdict)
        // The duration runs from the first to the last sample, 19 × 1000 ms, so 19 s.
        assertEquals(19L, a.durationS)
        assertTrue(a.findings.any { it.first == "problem" && "P0301" in it.second })
        // The expression "rpm + 0" peaks at the last sample's rpm, 2000 + 19·100 = 3900.
        assertEquals(3900.0, api.metric("rpm + 0", "max", 1).value!!, 1e-9)
        assertEquals(1, api.summary().trips)
    }

    @Test fun trackPutLapPostedRankingRead() {
        signUp("corredor@example.com")
        val track = RaceTrack(name = "Kartódromo", circuit = true, start = GeoPoint(-23.70, -46.69, 90))
        val rev = api.putRaceTrack(track)
        assertEquals(1, rev)
        // Each lap's sector times add up to its lap time: 20_000 + 21_000 + 20_000 = 61_000.
        api.postRaceLap(track.id, rev, "Gol", "phone", 61_000, longArrayOf(20_000, 21_000, 20_000), true)
        api.postRaceLap(track.id, rev, "Gol", "phone", 59_500, longArrayOf(19_500, 20_500, 19_500), true)
        val rows = api.raceRanking(track.id, null, null)
        // The ranking keeps one row per account, its best lap of 59_500 ms, marked as the caller's
        // own.
        assertEquals(1, rows.size)
        assertEquals(59_500L, rows[0].ms)
        assertTrue(rows[0].me)
        // Sector 2 of the two laps is 21_000 and 20_500 ms, and 20_500 comes back, so the sector
        // number counts from 1.
        assertEquals(20_500L, api.raceRanking(track.id, 2, "phone")[0].ms)
        track.radius = 40
        assertEquals(2, api.putRaceTrack(track))
        // A lap posted against the stale revision 1 is refused with 409 once the track is at
        // revision 2.
        assertEquals(409, apiError { api.postRaceLap(track.id, rev, "Gol", "phone", 58_000, null, true) }.code)
        assertEquals(listOf(track.id), api.raceMarket("", null, null, null).mine.map { it.id })
    }

    @Test fun signalDefinitionValidatedPublishedInstalled() {
        signUp("sinais@example.com")
        val text = """{"format":1,"signals":[
            {"key":"rpm","label":"RPM","can_id":1280,"start_bit":24,"length":16,"byte_order":"intel","factor":0.125,"unit":"rpm"},
            {"key":"temp","can_id":1280,"start_bit":7,"length":8,"byte_order":"motorola","factor":1,"offset":-40}]}"""
        val ok = api.validateSignalDef(text, emptyList())
        assertTrue(ok.ok)
        assertEquals(2, ok.signalCount)
        // Only the second signal has "factor":1, so zeroing it gives an error on
        // signals[1].factor.
        val bad = api.validateSignalDef(text.replace("\"factor\":1,", "\"factor\":0,"), emptyList())
        assertFalse(bad.ok)
        assertTrue(bad.errors.any { it.startsWith("signals[1].factor") })
        // DBC text is accepted too, and its single SG_ line counts as one signal.
        val dbc = api.validateSignalDef("BO_ 1280 Motor: 8 ECU\n SG_ EngSpeed : 24|16@1+ (0.125,0) [0|8000] \"rpm\" X\n", listOf(1280))
        assertEquals(1, dbc.signalCount)

        val listing = SignalListing("Painel Gol", null, "VW", "Gol", null, null, null, "public")
        val id = api.publishSignalDef(listing, text, emptyList(), null)
        assertEquals(listOf(id), api.signalDefs("gol").map { it.id })
        // Installing returns the installed version and stores the text in Prefs under the
        // definition id.
        assertEquals(1, api.installSignalDef(id, "Painel Gol"))
        assertNotNull(prefs.canDef(id))
        assertEquals(2, api.addSignalDefVersion(id, text.replace("\"offset\":-40", "\"offset\":-50"), emptyList(), "offset"))
        val installed = api.installedSignalDefs().single()
        assertEquals(1, installed.installedVersion)
        // The device keeps version 1 until it updates, so version 2 shows as an available update.
        assertTrue(installed.updateAvailable)
        // Changing the first key to "RPM" makes the server refuse the publish with 422;
        // definitionIssues then pulls out the per-field messages.
        val e = apiError { api.publishSignalDef(listing, text.replace("\"rpm\",\"label\"", "\"RPM\",\"label\""), emptyList(), null) }
        assertEquals(422, e.code)
        assertTrue(api.definitionIssues(e).any { it.startsWith("signals[0].key") })
    }

    @Test fun aJsonNullFromTheServerReadsAsNoValue() {
        // A server that writes what it has no value for as JSON null.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path under /api/v1/ reaches this handler, which picks a canned body by path and,
        // for the track, also by method.
        server.createContext("/api/v1/") { ex ->
            val body = when (ex.requestURI.path) {
                "/api/v1/trips/t1/samples" -> """{"next_trip_id":null}"""
                "/api/v1/race/tracks/r1" -> if (ex.requestMethod == "PUT") """{"rev":2,"invite_code":null}"""
                    else """{"id":"r1","name":"Anel","circuit":true,"city":null,"state":null,"radius":30,"rev":2,""" +
                        """"visibility":"public","mine":true,"start":{"lat":-22.9,"lon":-47.0},"invite_code":null}"""
                else -> """[{"id":"v1","name":"Gol","profile":"generic","obd_protocol":null}]"""
            }.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            // The length is set before writing, so the client receives a fixed-length body.
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            System.setProperty("obd.server", "http://127.0.0.1:${server.address.port}")
            // A JSON null for next_trip_id must come back as Kotlin null, not as text.
            assertNull(api.sendSamples("t1", emptyList(), emptyList()))
            assertNull(api.publishRaceTrack(RaceTrack(id = "r1", name = "Anel", circuit = true, start = GeoPoint(-22.9, -47.0)), "", "public").inviteCode)
            val track = api.raceTrack("r1")
            // The GET body's null invite_code, city and state must all read as null.
            assertEquals(listOf(null, null, null), listOf(track.inviteCode, track.city, track.state))
            assertNull(api.vehicles().single().obdProtocol)
        } finally { server.stop(0) }
    }

    @Test fun errorPaths() {
        // Without a token, the call fails with 401 and the unauthorized key.
        val noToken = apiError { api.me() }
        assertEquals(401, noToken.code)
        assertEquals("unauthorized", noToken.message)
        // A four-character password fails validation with 400 and a message that names
        // body/password.
        val short = apiError { api.register("curta@example.com", "1234", "") }
        assertEquals(400, short.code)
        assertTrue(short.message!!.startsWith("body/password"))
        // status succeeds while the backend is up, so the failure below comes only from the down
        // flag.
        api.status()
        backend.down = true
        val down = apiError { api.status() }
        assertEquals(503, down.code)
        assertEquals("server_unreachable", down.message)
    }
}
