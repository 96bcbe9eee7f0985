/*
 * Lays out the read-only body of a deal's detail view inside a caller's Column. It shows a header
 * row with the listing image, title, status and the viewer's side, then the price, quantity and
 * unit price, an optional copyable reference and an optional hold countdown. Most values arrive
 * already extracted as parameters, while the price fields and the countdown are read directly from
 * the tx JSON. Nothing here keeps state, so each recomposition redraws it from the current
 * parameters.
 */
package ir.lansavan.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ir.lansavan.app.formatCount
import ir.lansavan.app.formatToman
import ir.lansavan.app.long
import ir.lansavan.app.listingTitle
import ir.lansavan.app.reservationMinutesLeft
import kotlinx.serialization.json.JsonObject
import androidx.compose.material3.TextButton

/**
 * Declared on ColumnScope, so it must be called inside a Column, which stacks each block below the
 * previous one.
 */
@Composable
internal fun ColumnScope.TransactionDetailContent(
    tx: JsonObject,
    qty: Int,
    reference: String?,
    image: String?,
    item: JsonObject?,
    status: String,
    role: String,
    context: Context,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The size and clip modifiers fix an 84dp rounded slot with a surface2 background, so the
        // layout does not shift when image is null.
        AsyncImage(
            model = image,
            contentDescription = null,
            modifier = Modifier.size(84.dp).clip(RoundedCornerShape(16.dp)).background(LansavanColors.surface2),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left after the 84dp image and the 12dp
        // gap.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Falls back to the generic deals tab label when no listing item is supplied.
            Text(
                text = item?.let { listingTitle(it) } ?: Copy.Tabs.deals,
                color = LansavanColors.fg,
                fontSize = 16.sp,
            )
            Text(
                text = dealStatusLabel(status, role),
                color = statusColor(status),
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
            // Any role other than "buyer", including an unexpected value, is labelled as the
            // seller side.
            Text(
                text = if (role == "buyer") Copy.Deals.youBuyer else Copy.Deals.youSeller,
                color = LansavanColors.muted,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
    Spacer(Modifier.height(12.dp))
    // Prefers totalPrice and falls back to unitPrice. For example, with no totalPrice and a
    // unitPrice of 50000, the headline shows the formatted 50000.
    LtrText(formatToman(long(tx, "totalPrice") ?: long(tx, "unitPrice")), color = LansavanColors.fg, fontSize = 20.sp)
    Text(
        text = "${Copy.Deals.quantity}: ${formatCount(qty)} ${Copy.Deals.units}",
        color = LansavanColors.muted,
        fontSize = 13.sp,
        modifier = Modifier.padding(top = 6.dp),
    )
    // Omitted when unitPrice is absent; when only unitPrice exists, the same amount appears both
    // here and in the headline.
    long(tx, "unitPrice")?.let {
        Text(
            text = "${Copy.Deals.unitPrice}: ${formatToman(it)}",
            color = LansavanColors.muted,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
    // Nothing renders for a null reference; otherwise tapping the text passes it to copyText with
    // the given context.
    reference?.let {
        TextButton({ copyText(context, it) }) {
            Text(text = it, color = LansavanColors.muted, fontSize = 12.sp)
        }
    }
    // The hold countdown appears only while reservationMinutesLeft yields a value.
    reservationMinutesLeft(tx)?.let {
        Text(
            text = "${Copy.Deals.holdLeft} ${formatCount(it)} ${Copy.Deals.minutes}",
            color = LansavanColors.live,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
