/*
 * Builds the shop-location form control, its full-screen map picker dialog and a permission-gated
 * device location capture. The control's local showPicker flag opens the dialog only when a
 * confirm callback exists, and a confirmed point is forwarded before the dialog closes. The
 * capture callback checks foreground location grants and requests them when both are missing. Both
 * the already-granted path and the permission result then go through readShopLocation. On API 30
 * and up it asks for a fresh fix, and otherwise it uses the newest last-known fix. It reports
 * through onLocated or onError.
 */
package ir.lansavan.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat

/**
 * Shop location control: a button that opens the map picker dialog (when
 * [onConfirm] is given) or calls [onManualPick], followed by a status text,
 * an optional error and a map preview once a location is set.
 */
@Composable
fun ShopLocationPicker(
    lat: Double?,
    lng: Double?,
    enabled: Boolean = true,
    error: String? = null,
    /** Called on click when no [onConfirm] is given. */
    onManualPick: () -> Unit = {},
    /** Map center hint used while no location is picked. */
    initialLat: Double? = null,
    initialLng: Double? = null,
    onConfirm: ((Double, Double) -> Unit)? = null,
) {
    // Remembered across recompositions and set true only from the button when onConfirm exists, so
    // the dialog never opens in manual-pick mode.
    val (showPicker, setShowPicker) = remember { mutableStateOf(false) }

    // Both coordinates must be non-null; a lone latitude counts as unset for the status text and
    // the preview.
    val isSet = lat != null && lng != null
    GoldButton(
        text = Copy.Onboarding.setLocation,
        enabled = enabled,
    ) {
        // The picker dialog and onManualPick are alternatives: a non-null onConfirm selects the
        // dialog, and onManualPick is then never called.
        if (onConfirm != null) {
            setShowPicker(true)
        } else {
            onManualPick()
        }
    }
    Spacer(Modifier.height(6.dp))
    Text(
        if (isSet) Copy.Onboarding.locationSet else Copy.Onboarding.locationRequired,
        color = if (isSet) LansavanColors.live else LansavanColors.muted,
        fontSize = 12.sp,
    )
    error?.let {
        Text(it, color = LansavanColors.danger, fontSize = 12.sp)
    }
    if (isSet) {
        Spacer(Modifier.height(10.dp))
        ShopMapView(
            lat = lat,
            lng = lng,
            name = Copy.Onboarding.shopName,
            height = 180.dp,
        )
    }

    // Confirming forwards the point first and then hides the dialog; dismissing hides it without
    // calling onConfirm.
    if (showPicker && onConfirm != null) {
        ShopMapPickerDialog(
            lat = lat,
            lng = lng,
            initialLat = initialLat,
            initialLng = initialLng,
            onConfirm = { pickedLat, pickedLng ->
                onConfirm(pickedLat, pickedLng)
                setShowPicker(false)
            },
            onDismiss = { setShowPicker(false) },
        )
    }
}

@Composable
fun ShopMapPickerDialog(
    lat: Double?,
    lng: Double?,
    initialLat: Double?,
    initialLng: Double?,
    onConfirm: (Double, Double) -> Unit,
    onDismiss: () -> Unit,
) {
    // A picked point outranks the hint, which outranks the fallback constant, e.g. lat null with
    // initialLat 35.7 starts at 35.7.
    val startLat = lat ?: initialLat ?: TehranLat
    val startLng = lng ?: initialLng ?: TehranLng
    // Zoom follows the same source order: 18 for a picked point, 13 for a hint, 11 for the
    // fallback. Only the latitudes are tested.
    val zoom = when {
        lat != null -> 18
        initialLat != null -> 13
        else -> 11
    }

    // Turning off the platform default width lets the column fill the screen; the bar paddings
    // keep the header and map clear of the system bars.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .background(LansavanColors.bg)
                .statusBarsPadding()
                .navigationBarsPadding(),
        ) {
            OverlayHeader(Copy.Onboarding.mapTitle, onDismiss)
            // weight(1f) gives the map all the height left under the header.
            LeafletMap(
                mapKey = "pick",
                centerLat = startLat,
                centerLng = startLng,
                zoom = zoom,
                modifier = Modifier.weight(1f).fillMaxSize(),
                onConfirm = onConfirm,
            )
        }
    }
}

/**
 * Returns a launcher-backed callback that requests foreground location
 * permissions if needed, then reads the current or last-known location.
 */
@Composable
fun rememberShopLocationCapture(
    onLocated: (Double, Double) -> Unit,
    onError: (String) -> Unit,
): () -> Unit {
    val context = LocalContext.current
    // Either grant is enough to continue; when both are refused, locationDenied is reported and no
    // location is read.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        val fineGranted = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true
        val coarseGranted = grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        if (!fineGranted && !coarseGranted) {
            onError(Copy.Onboarding.locationDenied)
            return@rememberLauncherForActivityResult
        }
        readShopLocation(context, onLocated, onError)
    }
    // Grants are checked again on every call, so a permission granted earlier skips the request.
    // Both permissions are requested together so the user may allow either precision.
    return {
        val fineGranted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        val coarseGranted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        if (fineGranted || coarseGranted) {
            readShopLocation(context, onLocated, onError)
        } else {
            permissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
            )
        }
    }
}

private fun readShopLocation(
    context: android.content.Context,
    onLocated: (Double, Double) -> Unit,
    onError: (String) -> Unit,
) {
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    // Providers that throw SecurityException, such as GPS under a coarse-only grant, or that have
    // no fix are dropped. The newest remaining fix by time wins, and null is returned when none
    // remain.
    fun lastKnown(): Location? =
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .mapNotNull { provider ->
                try {
                    lm.getLastKnownLocation(provider)
                } catch (_: SecurityException) {
                    null
                }
            }
            .maxByOrNull { it.time }

    // Turns the last-known lookup into exactly one callback: onLocated with its coordinates, or
    // locationUnavailable.
    fun deliverLast() {
        val loc = lastKnown()
        if (loc != null) onLocated(loc.latitude, loc.longitude)
        else onError(Copy.Onboarding.locationUnavailable)
    }

    // getCurrentLocation exists only from API 30 (R). Older devices, or ones with neither provider
    // usable, only get the last known fix.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val provider = when {
            // GPS needs the fine grant; under a coarse-only grant it would throw SecurityException.
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED ->
                LocationManager.GPS_PROVIDER
            // Network is used when GPS is off or only the coarse grant is held; with neither
            // provider enabled the result is null.
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ->
                LocationManager.NETWORK_PROVIDER
            else -> null
        }
        if (provider != null) {
            // No cancellation signal is passed, and the main executor runs the callback on the
            // main thread. A null fresh fix falls back to the last known one.
            lm.getCurrentLocation(provider, null, ContextCompat.getMainExecutor(context)) { loc ->
                if (loc != null) onLocated(loc.latitude, loc.longitude)
                else deliverLast()
            }
            // Returning here keeps the last-known fallback below from delivering a second result.
            return
        }
    }
    // Reached below API 30 or when no provider was chosen, so these devices only get a cached fix.
    deliverLast()
}
