package ir.lansavan.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.lansavan.app.Session
import ir.lansavan.app.formatCount
import ir.lansavan.app.formatDistanceKm
import ir.lansavan.app.int_
import ir.lansavan.app.num
import ir.lansavan.app.obj
import ir.lansavan.app.str

import kotlinx.serialization.json.JsonObject

/** One listing card per inventory entry of the dealer. */
internal fun LazyListScope.dealerInventoryItems(
    inventory: List<JsonObject>,
    session: Session,
    onOpenListing: (JsonObject) -> Unit,
) {
    // Without a key, entries are tracked by position in the list.
    items(inventory) { item ->
        ListingCard(item, session.apiBase) { onOpenListing(item) }
    }
}

/** Card of one dealer with its distance and count of successful transactions. */
internal class DealerItemContent(
    private val items: List<JsonObject>,
    private val onOpenDealer: (String, String) -> Unit,
) : @Composable
                        ((LazyItemScope, Int) -> Unit) {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val dealer = items[index]
        run {
            val rep = dealer.obj("reputation")
            // A dealer with no reputation object, or no count in it, shows zero deals.
            val trades = rep?.int_("successfulTransactions") ?: 0
            // A blank result goes into listOfNotNull below as null, so it adds no separator.
            val distance = formatDistanceKm(dealer.num("distanceKm")).ifBlank { null }
            // The dealer sheet opens with the shop's slug and name (openDealer).
            // Rebuilt only when dealer or onOpenDealer changes.
            val onClick =
                remember(
                    dealer,
                    onOpenDealer,
                ) {
                    { openDealer(dealer, onOpenDealer) }
                }
            LuxuryCard(
                onClick = onClick,
            ) {
                // A missing display name renders empty text, unlike the dash on listing cards.
                Text(
                    text = dealer.str("displayName") ?: "",
                    color = LansavanColors.fg,
                    fontSize = 15.sp,
                )
                Text(
                    text =
                        listOfNotNull(
                            dealer.obj("city")?.str("nameFa"),
                            distance,
                            Copy.Intel.dealCount.replace("%s", formatCount(trades)),
                        ).joinToString(" · "),
                    color = LansavanColors.muted,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
    }
}
