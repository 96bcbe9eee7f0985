package ir.lansavan.app.ui

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import java.util.concurrent.atomic.AtomicReference

/** Name under which the page (assets/leaflet/map.html) reaches [LeafletJsBridge]. */
const val LeafletBridgeName = "LansavanMap"

/** A map showing one point, e.g. a shop's location ([mode] "view"). */
@Composable
fun LeafletMap(mode: String, lat: Double, lng: Double, zoom: Int, modifier: Modifier = Modifier) {
    LeafletPage(mode, lat, lng, zoom, modifier, null)
}

/**
 * A picker: the user pans the map under a fixed pin and confirms; [onConfirm] gets the centre.
 * The page's locate button moves the map to the device's location.
 */
@Composable
fun LeafletMap(
    mapKey: String,
    centerLat: Double,
    centerLng: Double,
    zoom: Int,
    modifier: Modifier = Modifier,
    onConfirm: (Double, Double) -> Unit,
) {
    key(mapKey) { LeafletPage("pick", centerLat, centerLng, zoom, modifier, onConfirm) }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun LeafletPage(
    mode: String,
    lat: Double,
    lng: Double,
    zoom: Int,
    modifier: Modifier,
    onConfirm: ((Double, Double) -> Unit)?,
) {
    val context = LocalContext.current
    val web = remember { AtomicReference<WebView?>(null) }
    val confirm = remember { AtomicReference<((Double, Double) -> Unit)?>(null) }
    val locate = remember { AtomicReference<(() -> Unit)?>(null) }
    val capture = rememberShopLocationCapture(
        onLocated = { la, ln -> web.get()?.evaluateJavascript("setView($la, $ln)", null) },
        onError = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() },
    )
    confirm.set(onConfirm)
    locate.set(capture)
    val page = Uri.Builder()
        .appendQueryParameter("mode", mode)
        .appendQueryParameter("lat", lat.toString())
        .appendQueryParameter("lng", lng.toString())
        .appendQueryParameter("zoom", zoom.toString())
        .appendQueryParameter("confirm", Copy.Onboarding.confirmLocation)
        .appendQueryParameter("locate", Copy.Onboarding.useMyLocation)
        .appendQueryParameter("attribution", Copy.Onboarding.mapAttribution)
        .build().encodedQuery
    // A new point or label loads a new page.
    key(page) {
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    addJavascriptInterface(LeafletJsBridge(Handler(Looper.getMainLooper()), confirm, locate), LeafletBridgeName)
                    loadUrl("file:///android_asset/leaflet/map.html#$page")
                    web.set(this)
                }
            },
            modifier = modifier,
        )
    }
}
