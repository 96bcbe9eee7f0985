/*
 * Plain JVM tests without Robolectric. They call inventoryPayload to see which JSON keys the stock
 * form sends, verifyCooldownRemainingMs and parseIsoMillis for the verify cooldown, and
 * moneyInputDigits for price entry.
 */
package ir.lansavan.app

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the stock form's save and the verify button rest on. */
class InventoryRulesTest {
    /**
     * Inputs are fixed apart from condition and version: hidden wholesale, no retail price, a
     * blank region code and null notes, so the tests can check which keys appear.
     */
    private fun payload(condition: String, version: Int? = null) = inventoryPayload(
        variantId = "v1", condition = condition, qty = 2, wholesale = 1_000L, retail = null, purchase = null,
        purchasePublic = false, hideWholesale = true, retailPublic = false, warrantyType = "none", warrantyMonths = null,
        registration = "unknown", grade = "b", battery = 90, cycles = null, regionCode = " ", notes = null,
        imageIds = listOf("f1"), simConfig = null, version = version,
    )

    @Test
    fun fieldsFollowTheCondition() {
        val fresh = payload("new")
        assertNull(fresh["grade"])
        assertNull(fresh["usedDetails"])
        val used = payload("used")
        assertEquals(JsonPrimitive("b"), used["grade"])
        assertEquals(JsonPrimitive(90), (used["usedDetails"] as JsonObject)["batteryHealth"])
        // Keys the API reads, whatever the condition.
        assertEquals(JsonPrimitive(2), used["quantityTotal"])
        assertEquals(JsonPrimitive("hidden"), used["wholesaleVisibility"])
        assertEquals(JsonPrimitive(false), used["retailPricePublic"])
        assertEquals("[\"f1\"]", used["imageFileIds"].toString())
        // Null retail price and notes and the blank region code all leave their keys out.
        assertFalse("retailPrice" in used || "regionCode" in used || "notes" in used)
    }

    @Test
    fun editSendsItsVersionAndCreateItsStatus() {
        val edit = payload("new", version = 3)
        assertEquals(JsonPrimitive(3), edit["version"])
        assertFalse("status" in edit)
        val create = payload("new")
        assertEquals(JsonPrimitive("active"), create["status"])
        assertFalse("version" in create)
    }

    @Test
    fun verifyCooldownRunsADayFromTheLastCheck() {
        val at = parseIsoMillis("2026-12-16T10:00:00.000Z")!!
        // One hour after the check, 24 − 1 = 23 hours remain.
        assertEquals(23 * 3_600_000L, verifyCooldownRemainingMs("2026-12-16T10:00:00.000Z", at + 3_600_000L))
        // Twenty-five hours after, the result is 0 rather than negative, and the timestamp without
        // milliseconds parses as well.
        assertEquals(0L, verifyCooldownRemainingMs("2026-12-16T10:00:00Z", at + 25 * 3_600_000L))
        assertEquals(0L, verifyCooldownRemainingMs(null, at))
        // 10:00+03:30 is 06:30Z, 3.5 hours before at, so 20.5 hours remain; a positive result
        // shows the offset form is read.
        assertTrue(verifyCooldownRemainingMs("2026-12-16T10:00:00+03:30", at) > 0)
    }

    @Test
    fun pricesAreTypedInEitherDigitsWithSeparators() {
        // Persian digits with comma separators come out as ASCII digits; text with no digits gives
        // an empty string.
        assertEquals("12500", moneyInputDigits("۱۲,۵۰۰"))
        assertEquals("", moneyInputDigits("تومان"))
    }
}
