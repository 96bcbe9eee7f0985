package ir.lansavan.app.ui

import android.os.Handler
import android.webkit.JavascriptInterface
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

/** JavaScript interface for the map page:
 * - `onEvent(json)` — a confirmed point from the map view,
 * - `locate()` — asks the app to run its own locate callback. */
class LeafletJsBridge(
    private val main: Handler,
    private val confirm: AtomicReference<((Double, Double) -> Unit)?>,
    private val locate: AtomicReference<(() -> Unit)?>,
) {
    /**
     * Called on a WebView background thread, so the callback is posted to the main handler rather
     * than run here.
     */
    @JavascriptInterface
    fun onEvent(json: String) {
        val obj = runCatching { JSONObject(json) }.getOrNull() ?: return
        if (obj.optString("action") != "confirm") return
        val lat = obj.optDouble("lat", Double.NaN)
        val lng = obj.optDouble("lng", Double.NaN)
        // NaN defaults reject a missing or non-numeric lat/lng along with infinities.
        if (!lat.isFinite() || !lng.isFinite()) return
        main.post { confirm.get()?.invoke(lat, lng) }
    }

    @JavascriptInterface
    fun locate() {
        // Callbacks are read when the post runs, so a later swap or null is honored.
        main.post { locate.get()?.invoke() }
    }
}
