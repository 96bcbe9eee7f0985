/*
 * Wraps the dealer rows in a LuxuryCard so a lazy list can render each dealer as a single card
 * item.
 */
package ir.lansavan.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ir.lansavan.app.LansavanRepository
import kotlinx.serialization.json.JsonObject

@Composable
internal fun LazyItemScope.DealerLuxuryCardItem(
    dealer: JsonObject,
    context: Context,
    repo: LansavanRepository,
) {
    LuxuryCard {
        DealerLuxuryCardContent(dealer, context, repo)
    }
}
