/*
 * Checks the pure deal-status rules: which statuses count as live or as history, and the label
 * each status gets for buyer or seller.
 */
package ir.lansavan.app.ui

import ir.lansavan.app.isHistoryDealStatus
import ir.lansavan.app.isLiveDealStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the Deals tab rests on: which statuses are live, and a status's words for each role. */
@RunWith(RobolectricTestRunner::class)
class DealRulesTest {
    @Test fun liveHistorySplitAndLabelsPerRole() {
        // A null or unrecognised status counts as live.
        listOf("pending", "accepted", null, "unknown").forEach { assertTrue(isLiveDealStatus(it)) }
        listOf("completed", "cancelled", "disputed").forEach { assertTrue(isHistoryDealStatus(it) && !isLiveDealStatus(it)) }
        // The same pending status reads differently for buyer and seller.
        assertEquals(Copy.Deals.waitingSeller, dealStatusLabel("pending", "buyer"))
        assertEquals(Copy.Deals.waitingYou, dealStatusLabel("pending", "seller"))
        assertEquals(Copy.Deals.inProgress, dealStatusLabel("accepted", "buyer"))
        assertEquals(Copy.Deals.done, dealStatusLabel("completed", "seller"))
    }
}
