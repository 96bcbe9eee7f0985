/*
 * Renders shop details inside a Column through two overloads of the same name. The first takes a
 * nullable shop object and shows its name, a dealer link, labelled rows and an optional map, gated
 * by flags read from repo.lastCapabilities. The second draws a compact card from a non-null shop,
 * a distance string and a deal count. Missing text fields mostly fall back to "—".
 */
package ir.lansavan.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.cityLabel
import ir.lansavan.app.formatCount
import ir.lansavan.app.obj
import ir.lansavan.app.point
import ir.lansavan.app.shopTypeFa
import ir.lansavan.app.str
import ir.lansavan.app.verificationFa

import kotlinx.serialization.json.JsonObject

@Composable
fun ColumnScope.LuxuryCardContent(
    shop: JsonObject?,
    repo: LansavanRepository,
    onOpenDealer: (String) -> Unit
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // The weight lets the name take the leftover width, so the link text stays pinned at the
        // row's end.
        Text(
            text = shop?.str("name") ?: "—",
            color = LansavanColors.fg,
            fontSize = 16.sp,
            modifier = Modifier.weight(1f).padding(end = 8.dp)
        )
        // The link appears only when the shop has a slug, and tapping it hands that slug to
        // onOpenDealer.
        shop?.str("slug")?.let { slug ->
            Text(
                Copy.Home.goToShop,
                color = LansavanColors.accent,
                fontSize = 11.sp,
                modifier = Modifier.clickable { onOpenDealer(slug) }
            )
        }
    }
    SpecRow(Copy.Home.owner, shop?.str("ownerDisplayName") ?: "—")
    SpecRow(Copy.Settings.shop, shopTypeFa(shop?.str("type")))
    SpecRow(Copy.Onboarding.city, cityLabel(shop?.obj("city")))
    shop?.str("address")?.let { SpecRow(Copy.Home.address, it) }
    // The map needs both a point and the allowMapView capability; shop is non-null inside this
    // block, so the name lookup only falls back when the name is missing.
    shop?.point()?.let { (lat, lng) ->
        if (repo.lastCapabilities.allowMapView) {
            Spacer(Modifier.height(10.dp))
            ShopMapView(lat, lng, shop.str("name") ?: Copy.Home.shop)
        }
    }
    shop?.str("publicPhone")?.let { SpecRow(Copy.Home.phone, it, true) }
    // The trust row is hidden unless showPeerTrust is set, and it shows "—" when either reputation
    // or trustScore is absent.
    if (repo.lastCapabilities.showPeerTrust) {
        val rep = shop?.obj("reputation")
        SpecRow(Copy.Home.trust, rep?.str("trustScore") ?: "—", true)
    }
    SpecRow(Copy.Intel.verificationStatus, verificationFa(shop?.str("verificationStatus")))
}

@Composable
internal fun ColumnScope.LuxuryCardContent(shop: JsonObject, distance: String, deals: Int) {
    Text(str(shop, "name") ?: "—", color = LansavanColors.fg, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    // listOfNotNull drops null labels, so a city "A" and a type "B" give "A · B", while a single
    // label appears without the separator.
    val meta = listOfNotNull(cityLabel(obj(shop, "city")), shopTypeFa(str(shop, "type"))).joinToString(" · ")
    Text(meta, color = LansavanColors.muted, fontSize = 12.sp)
    // A blank distance, including an empty or whitespace-only string, shows the unknown-distance
    // text instead.
    Text(if (distance.isBlank()) Copy.Intel.distanceUnknown else distance, color = LansavanColors.accent, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
    Text("${Copy.Intel.transactions} ${formatCount(deals)}", color = LansavanColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
}
