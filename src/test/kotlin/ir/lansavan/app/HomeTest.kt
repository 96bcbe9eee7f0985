package ir.lansavan.app

import androidx.compose.runtime.mutableStateOf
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
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ir.lansavan.app.ui.Copy
import ir.lansavan.app.ui.loadInventory
import ir.lansavan.stubs.ApiStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Home tab and the listing sheet, from MainActivity against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val standIn = ApiStandIn()
    private val container = ApplicationProvider.getApplicationContext<LansavanApplication>().container
    private val repo get() = container.repo

    @After fun stop() { runCatching { standIn.stop() } }

    private fun signIn(phone: String) = runBlocking { repo.verifyOtp(repo.requestOtp(phone), standIn.otpFor(phone)!!) }

    /** The seller of the seed (Karimi Mobile) lists [extra] more phones; the buyer (Moradi Import) is signed in. */
    private fun seed(extra: Int = 0) {
        container.session.setApiBase(standIn.baseUrl)
        if (extra > 0) {
            signIn(SELLER)
            runBlocking {
                repeat(extra) {
                    repo.createInventory(buildJsonObject { put("variantId", "a55-256-lil"); put("condition", "new"); put("quantityTotal", 1); put("wholesalePrice", 20_000_000 + it) })
                }
                repo.logout()
            }
        }
        signIn(BUYER)
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun await(text: String) = compose.waitUntil(10_000) { shows(text) }
    private fun scrollTo(text: String) = runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess

    private fun openIphone13() {
        compose.waitUntil(10_000) { scrollTo(IPHONE_13) }
        compose.onNodeWithText(IPHONE_13).performSemanticsAction(SemanticsActions.OnClick) // the card may lie under the tab bar
        await(Copy.Home.goToShop)
    }

    @Test fun browsesPagesSearchesAndFilters() {
        seed(extra = 23) // 31 listings: the oldest (the Redmi) is alone on the second page
        ActivityScenario.launch(MainActivity::class.java).use {
            await("Galaxy A55")
            assertFalse(scrollTo(REDMI))
            assertTrue(scrollTo(Copy.loadMore))
            compose.onNodeWithText(Copy.loadMore).performClick()
            compose.waitUntil(10_000) { scrollTo(REDMI) }
            assertFalse(scrollTo(Copy.loadMore))

            compose.onNodeWithText(Copy.Home.filter).performClick()
            compose.onNodeWithText("128 GB").performScrollTo().performClick()
            compose.onNodeWithText(Copy.apply).performClick()
            await(IPHONE_13) // 128 GB leaves the iPhone 13 and the navy A55
            assertFalse(scrollTo("Galaxy S24"))

            compose.onNode(hasSetTextAction()).performTextInput("navy")
            compose.waitUntil(10_000) { !shows(IPHONE_13) }
            assertTrue(shows("Galaxy A55"))
        }
    }

    @Test fun opensAListingAndRequestsADeal() {
        seed()
        ActivityScenario.launch(MainActivity::class.java).use {
            openIphone13()
            assertTrue(shows("Sara Ahmadi") && shows(Copy.Home.available))
            compose.onNodeWithText(Copy.Home.deal).performScrollTo().performClick()
            compose.onNodeWithText(Copy.Home.counterPrice).performClick()
            compose.onNode(hasSetTextAction() and hasText(Copy.Home.proposedPrice, substring = true)).performTextInput("30000000")
            compose.onNode(hasSetTextAction() and hasText(Copy.Home.dealNotes, substring = true)).performTextInput("two units")
            compose.onNodeWithText(Copy.Home.submitDeal).performClick()
            await(Copy.Compose.done)
        }
        val tx = runBlocking { repo.transactions(active = true) }.items.single()
        assertEquals(listOf("i5", "30000000", "two units"), listOf(tx.str("itemId"), tx.str("unitPrice"), tx.str("note")))
    }

    @Test fun messagesTheSeller() {
        seed()
        ActivityScenario.launch(MainActivity::class.java).use {
            openIphone13()
            compose.onNodeWithText(Copy.Home.message).performScrollTo().performClick()
            compose.waitUntil(10_000) { runBlocking { repo.conversations() }.isNotEmpty() }
            await(Copy.Chat.startHint)
        }
        val conversation = runBlocking { repo.conversations() }.single()
        assertEquals(listOf("i5", "s2"), listOf(conversation.str("itemId"), conversation.obj("counterpart")?.str("id")))
    }

    /** The paging rules: reset, append, the stop on the last page, hidden models and a failed page that keeps its place. */
    @Test fun loadInventoryPagesAndFilters() {
        seed(extra = 23)
        val s = { v: String -> mutableStateOf(v) }
        val page = mutableStateOf(1); val gb = mutableStateOf(0); val cities = mutableStateOf(emptySet<String>())
        val models = mutableStateOf(emptyList<Pair<String, String>>())
        val items = mutableStateOf(emptyList<JsonObject>()); val hasMore = mutableStateOf(false); val error = s("")
        val condition = s(""); val registration = s("")
        fun load(reset: Boolean) = runBlocking {
            loadInventory(repo, page, s(""), cities, condition, s(""), s(""), gb, s(""), registration, s("newest"), models, items, hasMore, error, reset)
        }
        load(reset = true)
        assertEquals(listOf(30, 1, 1), listOf(items.value.size, page.value, if (hasMore.value) 1 else 0))
        load(reset = false)
        assertEquals(listOf(31, 2, 0), listOf(items.value.size, page.value, if (hasMore.value) 1 else 0))

        runBlocking { repo.updatePreferences(buildJsonObject { putJsonArray("hiddenModelIds") { add(JsonPrimitive("a55")) } }) }
        load(reset = true)
        assertTrue(items.value.none { it.obj("model")?.str("id") == "a55" })

        // Each choice narrows the query: used, 128 GB, Mashhad, registered, the iPhone 13 only.
        condition.value = "used"; gb.value = 128; cities.value = setOf("mhd"); registration.value = "registered"; models.value = listOf("ip13" to "iPhone 13")
        load(reset = true)
        assertEquals(listOf("i5"), items.value.map { it.str("id") })

        standIn.stop()
        load(reset = false)
        assertTrue(error.value.isNotEmpty())
        assertEquals(1, page.value)
        assertEquals(1, items.value.size)
    }

    private companion object {
        const val SELLER = "+989121000001"
        const val BUYER = "+989131000003"
        const val IPHONE_13 = "Apple iPhone 13"
        const val REDMI = "Redmi Note 13"
    }
}
