/*
 * Shows a shop's location as an embedded map, with its coordinates and three buttons that open the
 * point in outside map apps. ShopMapView shows a notice when either coordinate is null. Otherwise
 * it draws LeafletMap in view mode at zoom 16 and prints the point through formatMapCoords. Each
 * button passes the point to an open helper, which starts an ACTION_VIEW intent.
 */
package ir.lansavan.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.lansavan.app.displayDigits
import ir.lansavan.app.ltrNum
import java.util.Locale

/** Coordinates of Tehran. */
const val TehranLat = 35.6892
const val TehranLng = 51.3890

/**
 * Locale.US keeps a dot as the decimal separator before digit conversion, so 35.6892, 51.389
 * becomes "35.689200, 51.389000".
 */
fun formatMapCoords(lat: Double, lng: Double): String =
    ltrNum(displayDigits(String.format(Locale.US, "%.6f, %.6f", lat, lng)))

fun openShopInMaps(context: Context, lat: Double, lng: Double, name: String) {
    // The query repeats the point and puts the encoded name in parentheses as the marker label.
    val uri = Uri.parse(
        "geo:$lat,$lng?q=$lat,$lng(${Uri.encode(name)})",
    )
    // runCatching drops failures such as no app handling the URI, so a tap does nothing instead of
    // crashing.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
}

fun openNeshan(context: Context, lat: Double, lng: Double) {
    val uri = Uri.parse("https://neshan.org/maps/@$lat,$lng,17z")
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
}

fun openGoogleMaps(context: Context, lat: Double, lng: Double) {
    val uri = Uri.parse("https://www.google.com/maps?q=$lat,$lng")
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
}

@Composable
fun ShopMapView(
    lat: Double?,
    lng: Double?,
    name: String,
    modifier: Modifier = Modifier,
    height: Dp = 220.dp,
) {
    val context = LocalContext.current
    // The early return skips the map and buttons, so no outside app is asked to open a half-known
    // point.
    if (lat == null || lng == null) {
        Text(Copy.Onboarding.mapMissing, color = LansavanColors.muted, fontSize = 12.sp)
        return
    }
    Column(modifier = modifier) {
        Text(Copy.Onboarding.exactMap, color = LansavanColors.muted, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        // After the null check, lat and lng are smart-cast to non-null for the map and button
        // lambdas.
        LeafletMap(
            mode = "view",
            lat = lat,
            lng = lng,
            zoom = 16,
            modifier = Modifier
                .fillMaxWidth()
                .height(height),
        )
        Spacer(Modifier.height(6.dp))
        Text(formatMapCoords(lat, lng), color = LansavanColors.muted, fontSize = 12.sp)
        Row {
            TextButton(onClick = { openNeshan(context, lat, lng) }) {
                Text(Copy.Onboarding.openNeshan)
            }
            TextButton(onClick = { openGoogleMaps(context, lat, lng) }) {
                Text(Copy.Onboarding.openGoogle)
            }
            TextButton(onClick = { openShopInMaps(context, lat, lng, name) }) {
                Text(Copy.Onboarding.openMaps)
            }
        }
    }
}
