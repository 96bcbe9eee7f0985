package ir.lansavan.app

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ir.lansavan.app.ui.Copy
import ir.lansavan.stubs.ApiStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: MainActivity against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    init { Snapshot.sendApplyNotifications() } // the app's start writes display state before any composition
    private val standIn = ApiStandIn()
    private val container = ApplicationProvider.getApplicationContext<LansavanApplication>().container

    @After fun stop() = standIn.stop()

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test fun comesUpOnWelcomeWithTheLiveTape() {
        container.session.setApiBase(standIn.baseUrl)
        val model = runBlocking { container.repo.liveTape() }.first().str("model")!!
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText(Copy.Welcome.cta).assertExists()
            compose.waitUntil(10_000) { shows(model) }
        }
    }

    @Test fun restoresAStoredSessionThroughARefresh() {
        val phone = "+989151000002"
        container.session.setApiBase(standIn.baseUrl)
        runBlocking { container.repo.verifyOtp(container.repo.requestOtp(phone), standIn.otpFor(phone)!!) }
        // The token from sign-in is kept so the wait below can tell a refreshed token from the
        // stored one.
        val stored = container.session.accessToken
        standIn.expireAccessTokens()
        ActivityScenario.launch(MainActivity::class.java).use {
            // Both conditions matter: null would mean the session was dropped, and the stored
            // value would mean no refresh happened.
            compose.waitUntil(10_000) { container.session.accessToken.let { it != null && it != stored } }
            assertEquals("Sara Ahmadi", container.repo.sessionState.value.userName)
            compose.onNodeWithText(Copy.Welcome.cta).assertDoesNotExist()
        }
    }
}
