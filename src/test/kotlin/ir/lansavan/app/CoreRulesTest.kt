/*
 * Unit tests, under Robolectric for a Context and SharedPreferences, of the core helpers: page
 * parsing, capability defaults, SessionStore persistence, LansavanUi display prefs, digit and
 * money formatting, API error handling, mobile normalisation and ISO time parsing. Several tests
 * assign LansavanUi's locale and numerals, which are global to the process. The error test serves
 * a plain HTML page from a JDK HttpServer on a loopback port chosen by the system.
 */
package ir.lansavan.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import ir.lansavan.app.ui.LansavanUi
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the core rests on: paging, capabilities, session storage, display prefs, formatting. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private fun json(s: String) = Json.parseToJsonElement(s)
    private fun obj(s: String) = json(s).jsonObject

    @Test fun pagesAreReadFromEitherShape() {
        // page given as "2" is still read, 45 items at 20 per page round up to 3 pages, page 2 of
        // 3 means more, and the bare number 1 among items is dropped.
        val derived = asPage(json("""{"items":[{"id":"a"},1],"page":"2","pageSize":20,"total":45}"""))
        assertEquals(listOf("a"), derived.items.map { it.str("id") })
        assertEquals(3, derived.totalPages)
        assertTrue(derived.hasMore)
        // A page size of 0 yields 1 page instead of dividing by zero, and page 3 of 1 means no
        // more.
        val last = json("""{"items":[],"page":3,"pageSize":0,"total":5}""").asPage()
        assertEquals(1, last.totalPages)
        assertFalse(last.hasMore)
        // A bare array becomes one page: page 1, size 2, total 2, one page.
        val bare = asPage(json("""[{"id":"a"},{"id":"b"}]"""))
        assertEquals(PageResult(bare.items, 1, 2, 2, 1), bare)
        // An object with no items list gives an empty list.
        assertEquals(emptyList<JsonObject>(), asList(json("""{"total":3}""")))
    }

    @Test fun capabilitiesFallBackFieldByField() {
        assertEquals(PlatformCapabilities(), PlatformCapabilities.from(obj("{}")))
        val caps = PlatformCapabilities.from(obj(
            """{"showTrustScores":false,"showPeerRating":true,"otpTtlSeconds":"90","allowDeleteAccount":"TRUE","signupOpen":"no","vpnWarningMessage":3}"""))
        assertEquals(listOf(false, true, false, false), with(caps) { listOf(showPeerTrust, showPeerRating, showPeerDealCount, showPeerInventoryCount) })
        assertEquals(90, caps.otpTtlSeconds)
        assertTrue(caps.allowDeleteAccount)
        assertTrue(caps.signupOpen)
        assertEquals("3", caps.vpnWarningMessage)
    }

    @Test fun sessionStoreAppliesClearsAndKeepsApiBase() {
        val store = SessionStore(ctx)
        // Before any change the base comes from the build config.
        assertEquals(BuildConfig.API_BASE_URL, store.apiBase)
        // Spaces and the trailing slash are removed when stored.
        store.setApiBase(" http://localhost:8080/ ")
        LansavanUi.locale = "fa"
        val user = obj("""{"displayName":"Ali","phone":"+989121234567","locale":"en"}""")
        store.applyAuth("acc", "ref", user, json("""[{"id":"s1","name":"Shop","verificationStatus":"verified"}]""").jsonArray)
        // A new SessionStore reads what the first one persisted.
        with(SessionStore(ctx).state.value) {
            // The user's own locale replaces the UI locale set just before.
            assertEquals(listOf("acc", "ref", "s1", "en", "http://localhost:8080"), listOf(accessToken, refreshToken, shopId, locale, apiBase))
            assertTrue(shopVerified)
            assertFalse(needsOnboarding)
        }
        assertEquals("en", LansavanUi.locale)
        // A null refresh token keeps the old one, the unknown locale is ignored, and an empty shop
        // list clears shopId and calls for onboarding.
        store.applyAuth("acc2", null, obj("""{"locale":"de"}"""), JsonArray(emptyList()))
        with(store.state.value) {
            assertEquals(listOf("acc2", "ref", null, "en"), listOf(accessToken, refreshToken, shopId, locale))
            assertTrue(needsOnboarding)
        }
        store.clear()
        for (s in listOf(store.state.value, SessionStore(ctx).state.value)) {
            // clear wipes the sign-in but keeps the API base and the ready flag.
            assertEquals(Session(ready = true, apiBase = "http://localhost:8080"), s)
        }
        assertNull(store.accessToken)
    }

    @Test fun displayPrefsLoadAndCoerce() {
        ctx.getSharedPreferences("lansavan.ui", Context.MODE_PRIVATE).edit()
            .putString("locale", "en").putInt("densityPercent", 300).putString("density", "compact")
            .putBoolean("largeType", true).apply()
        LansavanUi.load(ctx)
        // The loaded density is 55, the compact value seen below, and largeType gives a type scale
        // of 112.
        assertEquals(listOf(55, 112), listOf(LansavanUi.densityPercent, LansavanUi.typeScale))
        assertEquals("latin", LansavanUi.numerals)
        assertEquals(listOf(140, 90, 55, 75), listOf(
            """{"densityPercent":200}""", """{"densityPercent":"90"}""", """{"density":"compact"}""", "{}",
        ).map { LansavanUi.coerceDensityPercent(obj(it)) })
        // 10 is raised to 70, largeType as a string gives 112 and an empty object gives 100.
        assertEquals(listOf(70, 112, 100), listOf("""{"typeScale":10}""", """{"largeType":"true"}""", "{}")
            .map { LansavanUi.coerceTypeScale(obj(it)) })
    }

    @Test fun numbersFollowTheNumeralSetting() {
        // Both Persian and Arabic-Indic digits become Latin; other characters stay.
        assertEquals("0912-34", "۰۹۱۲-٣٤".toEnglishDigits())
        LansavanUi.locale = "en"
        LansavanUi.numerals = "persian"
        // The Unicode isolate marks keep the number left-to-right inside right-to-left text.
        assertEquals("\u2066۱۲۳۴\u2069", formatCount(1234))
        LansavanUi.numerals = "latin"
        assertEquals("\u20661,234,567\u2069 Toman", formatToman(1234567))
        // Non-digits are dropped and the digits grouped by three.
        assertEquals("12,345", formatMoneyTyping("۱۲a۳۴۵"))
        assertEquals("", formatMoneyTyping("abc"))
        assertEquals("12,345,678,901,234,567,890", formatMoneyTyping("12345678901234567890")) // past a Long
    }

    @Test fun anErrorPageThatIsNotJsonStillComesBackAsAnApiErrorWithItsStatus() {
        val page = "<html><body>502 Bad Gateway</body></html>".toByteArray()
        // Port 0 lets the system pick a free port.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { x -> x.sendResponseHeaders(502, page.size.toLong()); x.responseBody.use { it.write(page) } }
        server.start()
        try {
            val store = SessionStore(ctx).apply { setApiBase("http://127.0.0.1:${server.address.port}") }
            // The HTML body cannot be parsed as JSON, yet the exception still carries the 502
            // status.
            assertEquals(502, assertThrows(ApiException::class.java) { ApiClient(store).get("/cities") }.status)
        } finally {
            server.stop(0)
        }
    }

    @Test fun iranMobilesNormaliseAndGroup() {
        for (raw in listOf("09121234567", "+98 912 123 4567", "00989121234567", "۰۹۱۲۱۲۳۴۵۶۷", "9121234567")) {
            assertEquals(raw, "+989121234567", normalizeIranMobile(raw))
        }
        // A number outside the mobile range is rejected, and so is one digit short.
        assertNull(normalizeIranMobile("02112345678"))
        assertNull(normalizeIranMobile("0912123456"))
        LansavanUi.numerals = "latin"
        assertEquals("\u20660912 123 4567\u2069", formatIranMobileDisplay("+989121234567"))
        // A twelfth digit is dropped while typing.
        assertEquals("0912 123 4567", formatIranMobileTyping("۰۹۱۲۱۲۳۴۵۶۷۸"))
        // With the country prefix the typed form drops the leading zero.
        assertEquals("912 123 4567", formatIranMobileTyping("+98 912 123 4567"))
    }

    @Test fun apiTimestampsParseAndShowInTehranTime() {
        // t0 is the epoch millisecond value the first string parses to.
        val t0 = 1709287200000L
        // The +03:30 offset names the same instant as the first string; text that is not a
        // timestamp gives null.
        assertEquals(listOf(t0, t0 + 500, t0, null), listOf(
            "2024-03-01T10:00:00Z", "2024-03-01T10:00:00.500Z", "2024-03-01T13:30:00+03:30", "yesterday",
        ).map { parseIsoMillis(it) })
        // One hour into a 24-hour cooldown leaves 23 hours.
        assertEquals(23 * 3_600_000L, verifyCooldownRemainingMs("2024-03-01T10:00:00Z", now = t0 + 3_600_000L))
        // Once the cooldown has passed the result is 0, never negative.
        assertEquals(0L, verifyCooldownRemainingMs("2024-03-01T10:00:00Z", now = t0 + 25 * 3_600_000L))
        // 10:00 UTC plus 3:30 shows as 13:30 Tehran time, in Persian digits.
        assertEquals("۲۰۲۴/۰۳/۰۱ ۱۳:۳۰", formatMessageTime("2024-03-01T10:00:00.000Z"))
        assertEquals("۱۳:۳۰", formatMessageClock("2024-03-01T10:00:00Z"))
    }
}
