/*
 * Drives the Intel tab of MainActivity against a new ApiStandIn. It covers market status by
 * period, the dealer search and sheet, and an opportunity opening its listing, each set up first
 * through the repository as the right user. The last tests call the tab's pure helpers directly:
 * the period state and volume lookup, inventory paging with duplicates dropped, and the percent
 * and distance formats. tap and scrollTo ask the last scrollable container to scroll to a text.
 * That both reaches items not yet composed and tells whether they exist at all.
 */
package ir.lansavan.app.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ir.lansavan.app.LansavanApplication
import ir.lansavan.app.MainActivity
import ir.lansavan.app.formatCount
import ir.lansavan.app.formatDistanceKm
import ir.lansavan.app.formatPercentChange
import ir.lansavan.app.obj
import ir.lansavan.app.str
import ir.lansavan.stubs.ApiStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner

/** The Intel tab and the dealer sheet, from MainActivity against the API stand-in; then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class IntelTest {
    private val compose = createEmptyComposeRule()
    // The global snapshot writes of the Application's start are applied before the rule waits for idle.
    @get:Rule val rules: TestRule = RuleChain.outerRule { base, _ ->
        object : Statement() {
            // The outer rule applies pending snapshot writes and only then evaluates the compose
            // rule it wraps.
            override fun evaluate() = Snapshot.sendApplyNotifications().let { base.evaluate() }
        }
    }.around(compose)
    private val standIn = ApiStandIn()
    private val container = ApplicationProvider.getApplicationContext<LansavanApplication>().container
    private val repo get() = container.repo

    @After fun stop() = standIn.stop()

    private fun signIn(phone: String) = runBlocking {
        container.session.setApiBase(standIn.baseUrl)
        repo.verifyOtp(repo.requestOtp(phone), standIn.otpFor(phone)!!)
    }

    /**
     * Whole-text match, not substring, so a sold count is found only as its exact formatted
     * string.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * runCatching turns a failed scroll into false, so this doubles as an existence check for
     * items a lazy list has not composed.
     */
    private fun scrollTo(text: String) = runCatching { compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(text)) }.isSuccess
    private fun tap(text: String) {
        // Waits until the text is on screen or the last scrollable container can scroll to it.
        compose.waitUntil(10_000) { shows(text) || scrollTo(text) }
        compose.onAllNodesWithText(text).onLast().performSemanticsAction(SemanticsActions.OnClick) // it may lie under the tab bar
    }
    /**
     * Fills the %s in the units-sold template, so sold(4) carries formatCount(4).
     */
    private fun sold(n: Int) = Copy.Intel.unitsSold.replace("%s", formatCount(n))

    /** Opens the Intel tab at [pane] as the user signed in last. */
    private fun onIntel(pane: String, block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        compose.waitUntil(10_000) { shows(Copy.Tabs.intel) }
        compose.onNodeWithText(Copy.Tabs.intel).performSemanticsAction(SemanticsActions.OnClick)
        tap(pane)
        block()
    }

    @Test fun marketStatusFollowsThePeriod() {
        // Today Sara buys one iPhone 15 Pro Max from Karimi Mobile (three more sold in the seed's last month).
        signIn(SARA)
        val tx = runBlocking { repo.requestDeal("i1") }.jsonObject.str("id")!!
        signIn(REZA)
        // REZA, as seller, accepts and then completes the deal, so it counts as sold today.
        runBlocking { repo.transitionTransaction(tx, "accepted"); repo.transitionTransaction(tx, "completed") }
        onIntel(Copy.Intel.status) {
            compose.waitUntil(10_000) { shows(Copy.Intel.pulse) }
            tap(Copy.Intel.volumeDay)
            // The day view must reach one sold unit and not four; the month view reverses this,
            // three seeded sales plus today's.
            compose.waitUntil(10_000) { scrollTo(sold(1)) }
            assertFalse(scrollTo(sold(4)))
            tap(Copy.Intel.volumeMonth)
            compose.waitUntil(10_000) { scrollTo(sold(4)) }
            assertFalse(scrollTo(sold(1)))
        }
    }

    @Test fun searchesDealersAndOpensAChatFromTheSheet() {
        signIn("+989131112233")
        // A new user's shop with a social handle, so the sheet has a row to show; its id is read
        // from the session right after.
        runBlocking { repo.createShop("Golestan Mobile", "thr", telegram = "https://t.me/golestan_mobile", lat = 35.71, lng = 51.41) }
        val shop = container.session.shopId
        signIn(SARA)
        onIntel(Copy.Intel.dealers) {
            compose.waitUntil(10_000) { shows("Karimi Mobile") && shows("Golestan Mobile") }
            // A lowercase query; the other shop dropping out shows the list is filtered.
            compose.onNode(hasSetTextAction()).performTextInput("golestan")
            compose.waitUntil(10_000) { !shows("Karimi Mobile") }
            tap("Golestan Mobile")
            compose.waitUntil(10_000) { shows("golestan_mobile") } // the Telegram row, through socialHandle
            tap(Copy.Home.chatShop)
            compose.waitUntil(10_000) { runBlocking { repo.conversations() }.isNotEmpty() }
        }
        // Exactly one conversation exists, and its counterpart is the new shop.
        assertEquals(shop, runBlocking { repo.conversations() }.single().obj("counterpart")?.str("id"))
    }

    @Test fun anOpportunityOpensItsListing() {
        // Karimi Mobile lists a Galaxy S24 Ultra at 50M against a model median of 66M: 24% below.
        signIn(REZA)
        runBlocking {
            repo.createInventory(buildJsonObject { put("variantId", "s24u-512-blk"); put("condition", "new"); put("quantityTotal", 1); put("wholesalePrice", 50_000_000) })
        }
        signIn(SARA)
        onIntel(Copy.Intel.news) {
            // Taps the opportunity by its below-median text filled with 24.
            tap(Copy.Intel.belowMedian.replace("%s", formatCount(24)))
            compose.waitUntil(10_000) { shows(Copy.Home.goToShop) } // the listing sheet's shop card
        }
    }

    @Test fun periodChoiceAndLoadMoreDeduplication() {
        val market = Json.parseToJsonElement(
            """{"volume":{"day":{"hot":[{"modelId":"a"}],"cold":[]},"week":{"hot":[],"cold":[{"modelId":"b"}]}}}""",
        ).jsonObject
        val period = mutableStateOf("week")
        // setMarketPeriod writes the state and marketPeriodOf reads it back, so the lookup below
        // uses day.
        setMarketPeriod(period, "day")
        // marketVolume gives the period's hot list first and cold list second; a period absent
        // from the data gives two empty lists.
        assertEquals(listOf("a"), marketVolume(market, marketPeriodOf(period)).first.map { it.str("modelId") })
        assertEquals(listOf("b"), marketVolume(market, "week").second.map { it.str("modelId") })
        assertEquals(emptyList<JsonObject>() to emptyList<JsonObject>(), marketVolume(market, "month"))

        // A next page drops the ids already listed and keeps the page it came from.
        signIn(SARA)
        // The list starts with i1 on page 0, with more to load.
        val inventory = mutableStateOf(listOf(buildJsonObject { put("id", "i1") }))
        val page = mutableStateOf(0)
        val hasMore = mutableStateOf(true)
        val error = mutableStateOf<String?>(null)
        runBlocking { loadInventoryPage(repo, "s1", mutableStateOf(false), page, inventory, hasMore, error) }
        assertEquals(listOf("i1", "i3", "i7"), inventory.value.map { it.str("id") })
        // After one load the page is 1, nothing more remains and no error is recorded.
        assertEquals(listOf(1, false, null), listOf(page.value, hasMore.value, error.value))
    }

    @Test fun percentChangeAndDistance() {
        // Set first because the expected strings below use Latin digits.
        LansavanUi.numerals = "latin"
        // The input is a fraction: 0.1234 gives a signed 12.3, and -0.05 keeps one decimal as 5.0.
        assertEquals("+\u206612.3\u2069" + t("", "%"), formatPercentChange(0.1234))
        assertEquals("-\u20665.0\u2069" + t("", "%"), formatPercentChange(-0.05))
        assertEquals("", formatPercentChange(null))
        // Null gives an empty string for both formats.
        assertEquals("", formatDistanceKm(null))
        // 0.35 becomes 350 with no unit word; 12.34, 8.0 and 150.6 get the unit word as 12.3, 8
        // and 151.
        assertEquals("\u2066350\u2069", formatDistanceKm(0.35))
        assertEquals("\u206612.3\u2069 کیلومتر", formatDistanceKm(12.34))
        assertEquals("\u20668\u2069 کیلومتر", formatDistanceKm(8.0))
        assertEquals("\u2066151\u2069 کیلومتر", formatDistanceKm(150.6))
    }

    private companion object {
        const val SARA = "+989151000002"
        const val REZA = "+989121000001"
    }
}
