package ir.lansavan.app.ui

import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ir.lansavan.app.LansavanApplication
import ir.lansavan.app.MainActivity
import ir.lansavan.app.formatCount
import ir.lansavan.stubs.ApiStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The signed-in shell, driven through MainActivity against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainShellTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val standIn = ApiStandIn()
    private val container = ApplicationProvider.getApplicationContext<LansavanApplication>().container

    @After fun stop() = standIn.stop()

    private fun signIn(phone: String) = runBlocking {
        container.session.setApiBase(standIn.baseUrl)
        container.repo.verifyOtp(container.repo.requestOtp(phone), standIn.otpFor(phone)!!)
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun launchSignedIn(block: (ActivityScenario<MainActivity>) -> Unit) {
        signIn("+989151000002")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(10_000) { shows(Copy.Tabs.chat) }
            block(it)
        }
    }

    @Test fun switchesTabs() = launchSignedIn {
        compose.onNodeWithText(Copy.Tabs.home).assertIsSelected()
        compose.onNodeWithText(Copy.Tabs.chat).performClick()
        compose.onNodeWithText(Copy.Tabs.chat).assertIsSelected()
        compose.onNodeWithText(Copy.Tabs.home).assertIsNotSelected()
    }

    @Test fun backClosesTheTopSheet() = launchSignedIn { scenario ->
        compose.onNodeWithContentDescription(Copy.Compose.title).performClick()
        compose.waitUntil(10_000) { shows(Copy.Compose.subtitle) }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(5_000) { !shows(Copy.Compose.subtitle) }
    }

    @Test fun flyoutOpensMyProducts() = launchSignedIn { scenario ->
        repeat(2) { compose.onNodeWithText(Copy.Tabs.settings).performClick() }
        compose.onNodeWithText(Copy.MyRequests.title).assertExists()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText(Copy.MyRequests.title).assertDoesNotExist()
        compose.onNodeWithText(Copy.Tabs.settings).performClick()
        compose.onNodeWithText(Copy.MyProducts.title).performClick()
        compose.onNodeWithText(Copy.MyRequests.title).assertDoesNotExist()
        compose.waitUntil(10_000) { shows(Copy.MyProducts.title) }
    }

    @Test fun chatTabShowsTheUnreadCount() {
        signIn("+989121000001")
        runBlocking { container.repo.startConversation("s2", null, "Salam") }
        launchSignedIn {
            compose.waitUntil(10_000) { compose.onAllNodes(hasText(Copy.Tabs.chat) and hasText(formatCount(1))).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test fun logoutAsksThenReturnsToWelcome() = launchSignedIn {
        compose.onNodeWithContentDescription(Copy.Settings.logout).performClick()
        compose.onNodeWithText(Copy.Settings.logoutConfirm).assertExists()
        compose.onNodeWithText(Copy.confirm).performClick()
        compose.waitUntil(10_000) { shows(Copy.Welcome.cta) }
        assertNull(container.session.accessToken)
    }
}
