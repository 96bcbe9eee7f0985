package ir.lansavan.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.lansavan.app.cityLabel
import ir.lansavan.app.formatCount
import ir.lansavan.app.obj
import ir.lansavan.app.shopTypeFa
import ir.lansavan.app.str
import kotlinx.serialization.json.JsonObject

@Composable
internal fun ColumnScope.LuxuryCardContent(carData: JsonObject, distance: String, deals: Int) {
    // A missing name falls back to a dash.
    Text(str(carData, "name") ?: "—", color = LansavanColors.fg, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    // A missing city or type is dropped before joining, so the " · " separator appears only
    // between two present parts.
    val meta = listOfNotNull(cityLabel(obj(carData, "city")), shopTypeFa(str(carData, "type"))).joinToString(" · ")
    Text(meta, color = LansavanColors.muted, fontSize = 12.sp)
    // A distance that is only whitespace counts as blank and shows the unknown-distance text.
    Text(if (distance.isBlank()) Copy.Intel.distanceUnknown else distance, color = LansavanColors.accent, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
    Text("${Copy.Intel.transactions} ${formatCount(deals)}", color = LansavanColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
}
