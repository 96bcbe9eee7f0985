/*
 * Places a dealer's coordinates on a ShopMapView inside a lazy list item, or shows a small muted
 * notice when the record has no point.
 */
package ir.lansavan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.point
import ir.lansavan.app.str
import kotlinx.serialization.json.JsonObject

@Composable
internal fun LazyItemScope.DealerMapItem(
    dealer: JsonObject,
    repo: LansavanRepository,
    title: String,
) {
    // With a location but no map permission nothing is shown.
    dealer.point()?.let { (lat, lng) ->
        if (repo.lastCapabilities.allowMapView) {
            // The marker name falls back to the caller's title when the dealer record has no name.
            ShopMapView(
                lat = lat,
                lng = lng,
                name = dealer.str("name") ?: title,
            )
        }
    } ?: Text(Copy.Onboarding.mapMissing, color = LansavanColors.muted, fontSize = 12.sp)
}
