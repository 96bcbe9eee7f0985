/*
 * Exercises the Deals tab and the deal sheet of MainActivity against a new ApiStandIn for each
 * test. Each test first has SARA request one unit of listing i1 through the repository. It then
 * signs in as seller or buyer, opens the tab and works the sheet, where every move needs two taps:
 * one to ask and one to confirm. The screen is checked alongside the transaction and listing state
 * read back through the repository. The last test moves the deal on the server behind the open
 * sheet, so that the sheet's own move fails.
 */
package ir.lansavan.app.ui

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ir.lansavan.app.LansavanApplication
import ir.lansavan.app.MainActivity
import ir.lansavan.app.formatToman
import ir.lansavan.app.int
import ir.lansavan.app.long
import ir.lansavan.app.str
import ir.lansavan.stubs.ApiStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Deals tab and the deal sheet, driven through MainActivity against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class DealsTest {
    @get:Rule val compose = createEmptyComposeRule()
    init { Snapshot.sendApplyNotifications() } // the app's start writes display state before any composition
    private val standIn = ApiStandIn()
    private val container = ApplicationProvider.getApplicationContext<LansavanApplication>().container
    private val repo get() = container.repo

    @After fun stop() = standIn.stop()

    private fun signIn(phone: String) = runBlocking {
        container.session.setApiBase(standIn.baseUrl)
        repo.verifyOtp(repo.requestOtp(phone), standIn.otpFor(phone)!!)
    }

    /** Sara asks for one unit of Reza's listing i1; returns the new deal's id. */
    private fun saraRequestsADeal(): String {
        signIn(SARA)
        // requestDeal returns a JSON element whose id field names the new deal; a missing id fails
        // the test through !!.
        return runBlocking { repo.requestDeal("i1") }.jsonObject.str("id")!!
    }

    /**
     * Counts nodes whose text contains text; waitFor polls this for up to 20,000 ms.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    private fun shows(text: String) = count(text) > 0
    private fun waitFor(text: String) = compose.waitUntil(20_000) { shows(text) }

    /**
     * Signing in before launch opens the tab for that user.
     */
    private fun openDeals(phone: String, block: (ActivityScenario<MainActivity>) -> Unit) {
        signIn(phone)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(20_000) { shows(Copy.Tabs.deals) }
            compose.onNodeWithText(Copy.Tabs.deals).performClick()
            block(it)
        }
    }

    @Test fun sellerAcceptsAndCompletesARequestedDealInTheSheet() {
        val id = saraRequestsADeal()
        // Stock before completion, so the drop can be checked afterwards.
        val stock = runBlocking { repo.listing("i1") }.int("quantityTotal")!!
        openDeals(REZA) { scenario ->
            waitFor(Copy.Deals.waitingYou)
            compose.onNodeWithText(Copy.Deals.waitingYou).performClick()
            waitFor(Copy.Deals.reject)
            // The first accept only opens a confirmation; with two nodes then reading accept,
            // onLast taps the confirming one.
            compose.onNodeWithText(Copy.Deals.accept).performScrollTo().performClick()
            compose.onNodeWithText(Copy.Deals.acceptConfirm).assertExists()
            compose.onAllNodesWithText(Copy.Deals.accept).onLast().performClick()
            // The sheet reloads and the tab under it reloads through the deals epoch.
            compose.waitUntil(20_000) { count(Copy.Deals.inProgress) == 2 }
            // An accepted deal shows the hold left on it.
            assertTrue(shows(Copy.Deals.holdLeft))
            assertEquals("accepted", runBlocking { repo.transaction(id) }.str("status"))
            // Completing asks first, then takes the stock and moves the deal to history.
            compose.onNodeWithText(Copy.Deals.complete).performScrollTo().performClick()
            compose.onNodeWithText(Copy.Deals.completeConfirm).assertExists()
            compose.onAllNodesWithText(Copy.Deals.complete).onLast().performClick()
            waitFor(Copy.Deals.done)
            val deal = runBlocking { repo.transaction(id) }
            assertEquals("completed", deal.str("status"))
            // Completing takes the deal's quantity off the listing's total, so a stock of 5 and a
            // quantity of 1 leave 4.
            assertEquals(stock - deal.int("quantity")!!, runBlocking { repo.listing("i1") }.int("quantityTotal"))
            // Closing the sheet leaves the live list empty, since the only live deal moved to
            // history, where its total appears formatted in toman.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor(Copy.Deals.emptyLive)
            compose.onNodeWithText(Copy.Deals.history).performClick()
            waitFor(formatToman(deal.long("totalPrice")))
        }
    }

    @Test fun buyerSeesLiveAndHistoryAndCancels() {
        saraRequestsADeal()
        openDeals(SARA) { scenario ->
            waitFor(Copy.Deals.waitingSeller)
            // This buyer's completed deal shows only under history, and the new pending one only
            // under live.
            assertFalse(shows(Copy.Deals.done))
            compose.onNodeWithText(Copy.Deals.history).performClick()
            waitFor(Copy.Deals.done)
            assertFalse(shows(Copy.Deals.waitingSeller))
            compose.onNodeWithText(Copy.Deals.live).performClick()
            waitFor(Copy.Deals.waitingSeller)
            compose.onNodeWithText(Copy.Deals.waitingSeller).performClick()
            waitFor(Copy.Deals.cancel)
            // The buyer's sheet offers cancel but not accept.
            compose.onNodeWithText(Copy.Deals.accept).assertDoesNotExist()
            compose.onNodeWithText(Copy.Deals.cancel).performScrollTo().performClick()
            compose.onNodeWithText(Copy.Deals.cancelConfirm).assertExists()
            compose.onAllNodesWithText(Copy.Deals.cancel).onLast().performClick()
            waitFor(Copy.Deals.cancelled)
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor(Copy.Deals.emptyLive)
        }
    }

    @Test fun aFailedMoveShowsItsMessage() {
        val id = saraRequestsADeal()
        openDeals(REZA) {
            waitFor(Copy.Deals.waitingYou)
            compose.onNodeWithText(Copy.Deals.waitingYou).performClick()
            waitFor(Copy.Deals.reject)
            // Cancelled on the server while the sheet still offers accept, so accepting asks for a
            // move the server refuses, and the sheet must show its message.
            runBlocking { repo.transitionTransaction(id, "cancelled") }
            compose.onNodeWithText(Copy.Deals.accept).performScrollTo().performClick()
            compose.onAllNodesWithText(Copy.Deals.accept).onLast().performClick()
            waitFor("A cancelled deal cannot become accepted")
        }
    }

    private companion object {
        const val SARA = "+989151000002"
        const val REZA = "+989121000001"
    }
}
