/*
 * Robolectric UI tests that launch MainActivity against an ApiStandIn HTTP server and drive
 * sign-in by code and by password, the resend countdown, and onboarding with its field checks and
 * map pick. Each test points the app's session at the server's baseUrl in launch, optionally signs
 * in through the repository first, then finds nodes by Copy strings and waits up to 15 seconds for
 * them to appear. Assertions read the shared session state held by the Application's container.
 * After each test, stop closes the activity and then the server.
 */
package ir.lansavan.app

import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebView
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ir.lansavan.app.ui.Copy
import ir.lansavan.app.ui.LeafletBridgeName
import ir.lansavan.app.ui.LeafletJsBridge
import ir.lansavan.stubs.ApiStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sign-in (code and password) from Welcome, and onboarding, driven through MainActivity against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    /**
     * An empty rule because ActivityScenario, not the rule, starts the activity.
     */
    private val compose = createEmptyComposeRule()

    // The Application's start writes global snapshot state; after a test that ran no composition
    // those writes stay unapplied and the compose rule would wait for idle forever.
    @get:Rule val rules: TestRule = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                Snapshot.sendApplyNotifications()
                base.evaluate()
            }
        }
    }.around(compose)
    /**
     * Each test instance gets its own server, so one-time codes and created shops do not carry
     * over.
     */
    private val standIn = ApiStandIn()
    private val app = ApplicationProvider.getApplicationContext<LansavanApplication>()
    /**
     * A getter, so every read sees the session state after the UI has acted.
     */
    private val session get() = app.container.session.state.value

    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun stop() {
        scenario?.close()
        standIn.stop()
    }

    /**
     * The API base must be set before any sign-in so requestOtp reaches this server; signing in
     * before the activity starts makes it open past the Welcome screen.
     */
    private fun launch(signedInAs: String? = null) {
        app.container.session.setApiBase(standIn.baseUrl)
        if (signedInAs != null) runBlocking {
            val repo = app.container.repo
            // The request result is passed to verifyOtp with the code the server recorded for that
            // phone.
            repo.verifyOtp(repo.requestOtp(signedInAs), standIn.otpFor(signedInAs)!!)
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Substring matching lets a message inside longer text count; waitUntil throws once 15 seconds
     * pass with no match.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Clicks the first of possibly several matches without scrolling.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()

    /**
     * Scrolls first, for nodes below the visible part of a scrolling form.
     */
    private fun tap(text: String) = compose.onAllNodesWithText(text).onFirst().performScrollTo().performClick()

    /**
     * Finds the editable field whose text semantics include the given label.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    @Test fun otpSignInShowsAWrongCodeThenLandsInOnboarding() {
        launch()
        waitFor(Copy.Welcome.cta)
        click(Copy.Welcome.cta)
        waitFor(Copy.Auth.loginTitle)
        // Persian digits with a leading zero: sent as +98…
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("۰۹۱۲۳۴۵۶۷۸۹")
        click(Copy.Auth.sendCode)
        waitFor(Copy.Auth.enterSentCode)
        val otp = standIn.otpFor("+989123456789")!!
        // Six digits submit on their own.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput(otp.map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
        waitFor("Wrong code")
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput(otp)
        waitFor(Copy.Onboarding.title)
        // This number has no shop yet, so the session marks it for onboarding.
        assertTrue(session.needsOnboarding)
    }

    @Test fun passwordSignInLandsInTheShell() {
        launch()
        waitFor(Copy.Welcome.cta)
        click(Copy.Welcome.cta)
        waitFor(Copy.Auth.passwordLogin)
        click(Copy.Auth.passwordLogin)
        waitFor(Copy.Auth.passwordSubtitle)
        // Index 0 is the phone field and index 1 the password field.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("9121000001")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("seller-one-1")
        click(Copy.Auth.showPassword)
        waitFor(Copy.Auth.hidePassword)
        // The password becomes findable as plain text only after it is shown.
        compose.onNodeWithText("seller-one-1").assertExists()
        click(Copy.Auth.login)
        waitFor(Copy.Tabs.chat)
        assertFalse(session.needsOnboarding)
        // The server's data gives this account exactly one shop.
        assertEquals(1, session.shopCount)
    }

    @Test fun onboardingCreatesTheShopWithItsMapLocation() {
        launch(signedInAs = "+989351112233")
        waitFor(Copy.Onboarding.title)
        type(Copy.Onboarding.ownerName, "Sara Ahmadi")
        type(Copy.Onboarding.nationalId, "0499370899")
        type(Copy.Onboarding.shopName, "Sara Mobile")
        type(Copy.Onboarding.city, "تهر")
        waitFor("تهران")
        tap("تهران")
        tap(Copy.Onboarding.setLocation)
        waitFor(Copy.Onboarding.mapTitle)
        // The map is a WebView outside the Compose tree, so every window root is searched;
        // firstNotNullOf throws if none holds one.
        val web = WindowManagerGlobal.getInstance().let { wm ->
            (0 until wm.viewRootNames.size).firstNotNullOf { findWebView(wm.getRootView(wm.viewRootNames[it])) }
        }
        // The URL fragment selects the map page's pick mode.
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("file:///android_asset/leaflet/map.html#mode=pick"))
        // Opening the asset throws if the page is not packaged.
        app.assets.open("leaflet/map.html").close()
        // Calling the registered bridge directly does what the page's script would send.
        val bridge = shadowOf(web).getJavascriptInterface(LeafletBridgeName) as LeafletJsBridge
        bridge.onEvent("""{"action":"move","lat":35.7,"lng":51.4}""")
        // A move alone sets nothing, and a confirm with a non-numeric lat is rejected, so the
        // required-location message shows.
        bridge.onEvent("""{"action":"confirm","lat":"x","lng":51.4}""")
        compose.waitForIdle()
        compose.onNodeWithText(Copy.Onboarding.locationRequired).assertExists()
        bridge.onEvent("""{"action":"confirm","lat":35.7001,"lng":51.4002}""")
        waitFor(Copy.Onboarding.locationSet)
        click(Copy.Onboarding.createShop)
        waitFor(Copy.Tabs.chat)
        assertEquals("Sara Mobile", session.shopName)
        assertEquals("0499370899", session.nationalId)
        assertNotNull(session.shopId)
    }

    @Test fun codeCountdownGatesResendAndOnlySixDigitsSubmit() {
        launch()
        waitFor(Copy.Welcome.cta)
        click(Copy.Welcome.cta)
        waitFor(Copy.Auth.loginTitle)
        val phone = compose.onAllNodes(hasSetTextAction()).onFirst()
        // Six digits keep the send button disabled; the next four complete the number.
        phone.performTextInput("912345")
        compose.onNodeWithText(Copy.Auth.sendCode).assertIsNotEnabled()
        phone.performTextInput("6789")
        click(Copy.Auth.sendCode)
        waitFor(Copy.Auth.enterSentCode)
        val first = standIn.otpFor("+989123456789")!!
        // With auto-advance off the countdown moves only when the clock is advanced.
        compose.mainClock.autoAdvance = false
        val before = secondsLeft()
        compose.mainClock.advanceTimeBy(10_000)
        assertEquals(before - 10, secondsLeft())
        compose.onNodeWithText(Copy.Auth.resendIn.substringBefore("%s"), substring = true).assertIsNotEnabled()
        // Advancing by all the remaining seconds ends the countdown, so resend becomes clickable.
        compose.mainClock.advanceTimeBy(before * 1000L)
        compose.mainClock.autoAdvance = true
        click(Copy.Auth.resend)
        // A resend issues a new code; waiting until it differs from the first avoids reading the
        // old one.
        compose.waitUntil(15_000) { standIn.otpFor("+989123456789") != first }
        val code = standIn.otpFor("+989123456789")!!
        val boxes = compose.onAllNodes(hasSetTextAction()).onFirst()
        // Five digits do not submit, so no access token exists yet.
        boxes.performTextInput(code.take(5))
        compose.waitForIdle()
        assertTrue(session.accessToken == null)
        boxes.performTextInput(code.takeLast(1))
        waitFor(Copy.Onboarding.title)
    }

    /**
     * Takes the resend label, turns its digits into Latin ones and keeps only digits, so a label
     * holding Persian 59 gives 59.
     */
    private fun secondsLeft(): Int {
        val label = compose.onNodeWithText(Copy.Auth.resendIn.substringBefore("%s"), substring = true)
            .fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
        return toEnglishDigits(label).filter { it.isDigit() }.toInt()
    }

    @Test fun onboardingChecksEachFieldInTurn() {
        launch(signedInAs = "+989351112233")
        waitFor(Copy.Onboarding.title)
        // Each press of create reports only the first field that is still invalid, so the messages
        // come in field order.
        fun expect(message: String) {
            click(Copy.Onboarding.createShop)
            waitFor(message)
        }
        expect(Copy.Onboarding.ownerNameInvalid)
        type(Copy.Onboarding.ownerName, "Sara Ahmadi")
        expect(Copy.Onboarding.nationalIdLength)
        // Ten digits that fail the checksum; replacing the last digit with 1 gives a valid id.
        type(Copy.Onboarding.nationalId, "۱۲۳۴۵۶۷۸۹۰")
        expect(Copy.Onboarding.nationalIdInvalid)
        compose.onNode(hasSetTextAction() and hasText(Copy.Onboarding.nationalId)).performTextReplacement("۱۲۳۴۵۶۷۸۹۱")
        expect(Copy.Onboarding.shopNameInvalid)
        // One letter is rejected as a shop name; appending three more letters is accepted.
        type(Copy.Onboarding.shopName, "S")
        expect(Copy.Onboarding.shopNameInvalid)
        type(Copy.Onboarding.shopName, "ara")
        expect(Copy.Onboarding.cityRequired)
        type(Copy.Onboarding.city, "مشه")
        waitFor("مشهد")
        tap("مشهد")
        // Without a map location no shop is created, so onboarding is still needed.
        expect(Copy.Onboarding.locationRequired)
        assertTrue(session.needsOnboarding)
    }

    /**
     * A depth-first search that returns the first WebView found under v.
     */
    private fun findWebView(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findWebView(v.getChildAt(it)) }
        else -> null
    }
}
