package ir.lansavan.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.lansavan.app.formatCount
import ir.lansavan.app.formatDistanceKm
import ir.lansavan.app.int_
import ir.lansavan.app.num
import ir.lansavan.app.obj
import ir.lansavan.app.str

import kotlinx.serialization.json.JsonObject

/** Card of one dealer with its distance and count of successful transactions. */
internal class DealerItemContent(
    private val items: List<JsonObject>,
    private val onOpenDealer: (Any?, Any?) -> Unit,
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
            // Goes into listOfNotNull below, so a null result adds no separator.
            val distance = formatDistanceKm(dealer.num("distanceKm"))
            // The second argument prefers shopSlug, then phone. If both are absent it is null.
            // Rebuilt only when dealer or onOpenDealer changes.
            val onClick =
                remember(
                    dealer,
                    onOpenDealer,
                ) {
                    { onOpenDealer(dealer.str("id"), dealer.str("shopSlug") ?: dealer.str("phone")) }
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
