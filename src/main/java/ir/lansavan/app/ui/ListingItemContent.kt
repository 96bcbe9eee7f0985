/*
 * Draws one listing of a lazy list as a clickable card, picked from items by index. The row's
 * fields fill the card's lines, and a discount ratio adds a below-median line. Clicks go to a
 * ListingRowClick that holds the row, scope, callback, repository and error state, and is built
 * once for each set of keys.
 */
package ir.lansavan.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.formatCount
import ir.lansavan.app.formatToman
import ir.lansavan.app.long_
import ir.lansavan.app.num
import ir.lansavan.app.str

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

import kotlin.math.round

/**
 * Card of one listing: model, variant/shop/city line, price, the share below the
 * median when the listing has a discount ratio, and a hint to open the listing.
 */
internal class ListingItemContent(
    private val items: List<JsonObject>,
    private val scope: CoroutineScope,
    private val onOpenListing: (JsonObject) -> Unit,
    private val repo: LansavanRepository,
    private val error: MutableState<String?>,
) : @Composable
                        ((LazyItemScope, Int) -> Unit) {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie in 0 until items.size, or List.get throws.
        val row = items[index]
        run {
            // Read once up front; a null ratio hides the below-median line further down.
            val discount = row.num("discountRatio")
            // The error state is captured but not a remember key.
            val onClick =
                remember(
                    row,
                    scope,
                    onOpenListing,
                    repo,
                ) {
                    // Kept across recompositions and rebuilt only when the row, scope, callback or
                    // repository changes.
                    ListingRowClick(row, scope, onOpenListing, repo, error)
                }
            LuxuryCard(
                onClick = onClick,
            ) {
                // Shows a dash when modelName is absent.
                Text(
                    text = row.str("modelName") ?: "—",
                    color = LansavanColors.fg,
                    fontSize = 15.sp,
                )
                // listOfNotNull drops absent fields, so only present ones are joined; with just a
                // city there is no separator, and with none the line is empty.
                Text(
                    text =
                        listOfNotNull(
                            row.str("variantLabel"),
                            row.str("sellerShopName"),
                            row.str("cityNameFa"),
                        ).joinToString(" · "),
                    color = LansavanColors.muted,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
                LtrText(
                    text = formatToman(row.long_("price")),
                    color = LansavanColors.accent,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
                if (discount != null) {
                    // The ratio becomes a whole percent: 0.127 gives round(12.7) = 13, which
                    // formatCount formats before it replaces each %s in the template.
                    Text(
                        text =
                            Copy.Intel.belowMedian.replace(
                                "%s",
                                formatCount(round(discount * 100).toInt()),
                            ),
                        color = LansavanColors.live,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
                Text(
                    text = Copy.Intel.openListing,
                    color = LansavanColors.accent,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
    }
}
