/*
 * Drives MainActivity under Robolectric against an ApiStandIn whose base URL is written into the
 * app's session before any repository call. Each test seeds data and signs in through the
 * repository, then launches the activity. On screen it finds nodes by text and scrolls lazy lists
 * with a scroll wrapped in runCatching that reports success or failure. Every wait has a
 * ten-second limit. Screen results are checked by text, and server results by reading transactions
 * or conversations back through the repository after the activity closes.
 */
package ir.lansavan.app

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ir.lansavan.app.ui.Copy
import ir.lansavan.stubs.ApiStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Home tab and the listing sheet, from MainActivity against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Not annotated as a rule itself: it runs inside the chain below, so the snapshot flush
     * happens before the compose rule's first idle wait.
     */
    private val compose = createEmptyComposeRule()

    // The Application's start writes global snapshot state; after a test that ran no composition
    // those writes stay unapplied and the compose rule would wait for idle forever.
    @get:Rule val rules: TestRule = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                Snapshot.sendApplyNotifications()
                // Runs the compose rule and then the test, only after the pending writes have been
                // applied.
                base.evaluate()
            }
        }
    }.around(compose)
    /**
     * JUnit builds a new instance for each test, so every test gets its own ApiStandIn, which
     * stop() shuts down.
     */
    private val standIn = ApiStandIn()
    private val container = ApplicationProvider.getApplicationContext<LansavanApplication>().container
    /**
     * A getter, so the repository is read from the container on each use rather than captured
     * once.
     */
    private val repo get() = container.repo

    /**
     * runCatching stops a failure in shutting down from being reported over the test's own result.
     */
    @After fun stop() { runCatching { standIn.stop() } }

    /**
     * requestOtp's result goes to verifyOtp together with the code ApiStandIn issued; the !!
     * throws if it has no code for that phone.
     */
    private fun signIn(phone: String) = runBlocking { repo.verifyOtp(repo.requestOtp(phone), standIn.otpFor(phone)!!) }

    /** The seller of the seed (Karimi Mobile) lists [extra] more phones; the buyer (Moradi Import) is signed in. */
    private fun seed(extra: Int = 0) {
        // The API base must be set before any repository call, or the sign-ins below would not
        // reach ApiStandIn.
        container.session.setApiBase(standIn.baseUrl)
        if (extra > 0) {
            // The seller signs in only to create the extra stock and then logs out, so the
            // activity opens with the buyer's session from signIn(BUYER).
            signIn(SELLER)
            runBlocking {
                repeat(extra) {
                    // Each extra listing gets its own wholesale price: with extra = 53 they run
                    // from 20,000,000 to 20,000,052.
                    repo.createInventory(buildJsonObject { put("variantId", "a55-256-lil"); put("condition", "new"); put("quantityTotal", 1); put("wholesalePrice", 20_000_000 + it) })
                }
                repo.logout()
            }
        }
        signIn(BUYER)
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun await(text: String) = compose.waitUntil(10_000) { shows(text) }
    /**
     * performScrollToNode throws when no list item matches, so this returns false instead. The
     * result serves both as a waitUntil condition and as proof that a text is absent.
     */
    private fun scrollTo(text: String) = runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess

    private fun openIphone13() {
        // Retries the scroll until the list holds the card, since listings load after launch.
        compose.waitUntil(10_000) { scrollTo(IPHONE_13) }
        compose.onNodeWithText(IPHONE_13).performSemanticsAction(SemanticsActions.OnClick) // the card may lie under the tab bar
        await(Copy.Home.goToShop)
    }

    @Test fun browsesPagesSearchesAndFilters() {
        seed(extra = 53) // 61 listings in pages of 30: the oldest (the Redmi) is alone on the third
        ActivityScenario.launch(MainActivity::class.java).use {
            await("Galaxy A55")
            await("Karimi Mobile · ${cityLabel(runBlocking { repo.cities() }.first { it.str("id") == "thr" })}") // a card shows its seller's city
            // A listing added now shifts the pages by one: page 2 starts with page 1's last row.
            runBlocking { repo.createInventory(buildJsonObject { put("variantId", "a55-256-lil"); put("condition", "new"); put("quantityTotal", 1) }) }
            // Each pass checks that the oldest listing is still out of reach, then loads the next
            // page. The first click brings page 2 and the second brings page 3, which holds the
            // Redmi.
            repeat(2) {
                assertFalse(scrollTo(REDMI))
                compose.waitUntil(10_000) { scrollTo(Copy.loadMore) }
                compose.onNodeWithText(Copy.loadMore).performSemanticsAction(SemanticsActions.OnClick)
            }
            compose.waitUntil(10_000) { scrollTo(REDMI) }
            // Once the last page is in, no load button remains to scroll to.
            assertFalse(scrollTo(Copy.loadMore))

            compose.onNodeWithText(Copy.Home.filter).performClick()
            // Scrolls to the 128 GB option in the filter sheet and picks it before applying.
            compose.onNodeWithText("128 GB").performScrollTo().performClick()
            compose.onNodeWithText(Copy.apply).performClick()
            await(IPHONE_13) // 128 GB leaves the iPhone 13 and the navy A55
            assertFalse(scrollTo("Galaxy S24"))

            // The only node that takes text here is the search box; onNode fails if more than one
            // matches.
            compose.onNode(hasSetTextAction()).performTextInput("navy")
            // The search narrows the filtered list: the iPhone 13 drops out while the Galaxy A55
            // stays.
            compose.waitUntil(10_000) { !shows(IPHONE_13) }
            assertTrue(shows("Galaxy A55"))
        }
    }

    @Test fun opensAListingRequestsADealAndOpensTheShop() {
        seed()
        ActivityScenario.launch(MainActivity::class.java).use {
            openIphone13()
            assertTrue(shows("Sara Ahmadi") && shows(Copy.Home.available))
            // Opens the deal form and switches to a counter price. Each field below is the text
            // field whose text contains its label.
            compose.onNodeWithText(Copy.Home.deal).performScrollTo().performClick()
            compose.onNodeWithText(Copy.Home.counterPrice).performClick()
            compose.onNode(hasSetTextAction() and hasText(Copy.Home.proposedPrice, substring = true)).performTextInput("30000000")
            compose.onNode(hasSetTextAction() and hasText(Copy.Home.dealNotes, substring = true)).performTextInput("two units")
            compose.onNodeWithText(Copy.Home.submitDeal).performClick()
            await(Copy.Compose.done)
            compose.onNodeWithText(Copy.Home.goToShop).performScrollTo().performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Ahmadi Phone").fetchSemanticsNodes().size > 1 } // the dealer sheet's header too
        }
        // single() fails unless exactly one active transaction exists, so one submitted request
        // must make exactly one deal.
        val tx = runBlocking { repo.transactions(active = true) }.items.single()
        // The typed price comes back as the string unitPrice and the typed text as the note, on
        // listing i5.
        assertEquals(listOf("i5", "30000000", "two units"), listOf(tx.str("itemId"), tx.str("unitPrice"), tx.str("note")))
    }

    @Test fun messagesTheSeller() {
        seed()
        ActivityScenario.launch(MainActivity::class.java).use {
            openIphone13()
            compose.onNodeWithText(Copy.Home.message).performScrollTo().performClick()
            await(Copy.Chat.startHint) // the thread sheet of the new conversation
        }
        val conversation = runBlocking { repo.conversations() }.single()
        // The message action made one conversation, on listing i5, with s2 as its counterpart.
        assertEquals(listOf("i5", "s2"), listOf(conversation.str("itemId"), conversation.obj("counterpart")?.str("id")))
    }

    private companion object {
        const val SELLER = "+989121000001"
        const val BUYER = "+989131000003"
        const val IPHONE_13 = "Apple iPhone 13"
        const val REDMI = "Redmi Note 13"
    }
}
