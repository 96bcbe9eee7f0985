package ir.lansavan.app

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import ir.lansavan.app.ui.loadInventory
import ir.lansavan.stubs.ApiStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The rules the Home tab rests on, against the API stand-in. No compose rule here: a compose test
 * that starts no activity leaves the next compose test of the run waiting for idle.
 */
@RunWith(RobolectricTestRunner::class)
class HomeRulesTest {
    private val standIn = ApiStandIn()
    private val container = ApplicationProvider.getApplicationContext<LansavanApplication>().container
    private val repo get() = container.repo

    @After fun stop() { runCatching { standIn.stop() } }

    private fun signIn(phone: String) = runBlocking { repo.verifyOtp(repo.requestOtp(phone), standIn.otpFor(phone)!!) }

    /** The paging rules: reset, append, the stop on the last page, hidden models and a failed page that keeps its place. */
    @Test fun loadInventoryPagesAndFilters() {
        container.session.setApiBase(standIn.baseUrl)
        signIn("+989121000001")
        runBlocking {
            repeat(23) { repo.createInventory(buildJsonObject { put("variantId", "a55-256-lil"); put("condition", "new"); put("quantityTotal", 1); put("wholesalePrice", 20_000_000 + it) }) }
        }
        signIn("+989131000003")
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
}
