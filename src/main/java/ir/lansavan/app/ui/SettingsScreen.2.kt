package ir.lansavan.app.ui

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.userMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

private fun MutableState<String>.sv() = value
private fun MutableIntState.iv() = intValue
private fun MutableState<Boolean>.bv() = value

@Composable
private fun IdentityLine(label: String, value: String, monospace: Boolean = false) {
    Text(label, modifier = Modifier.padding(top = 8.dp), color = LansavanColors.muted, fontSize = 12.sp)
    if (monospace) {
        LtrText(value, LansavanColors.fg, 16.sp, Modifier.padding(top = 2.dp))
    } else {
        Text(value, modifier = Modifier.padding(top = 2.dp), color = LansavanColors.fg, fontSize = 16.sp)
    }
}

// Applies the display preferences locally, then sends them together with the
// notification settings to the repository.
private fun persistPrefs(
    context: Context,
    scope: CoroutineScope,
    theme: MutableState<String>,
    densityPercent: MutableIntState,
    typeScale: MutableIntState,
    numerals: MutableState<String>,
    highContrast: MutableState<Boolean>,
    reducedMotion: MutableState<Boolean>,
    repository: LansavanRepository,
    inApp: MutableState<Boolean>,
    push: MutableState<Boolean>,
    sms: MutableState<Boolean>,
    saved: MutableState<Boolean>,
    error: MutableState<String>,
) {
    LansavanUi.apply {
        this.theme = theme.sv()
        this.densityPercent = densityPercent.iv()
        this.typeScale = typeScale.iv()
        this.numerals = numerals.sv()
        this.highContrast = highContrast.bv()
        this.reducedMotion = reducedMotion.bv()
    }
    // Runs before the upload starts, so a failed upload still leaves these preferences applied and
    // persisted on the device.
    LansavanUi.persist(context)
    scope.launch {
        runCatching {
            val prefs = buildJsonObject {
                // Values are read again when the coroutine runs, so they can differ from those
                // applied locally above if the state changed in between.
                put("theme", theme.sv())
                put("densityPercent", densityPercent.iv())
                put("typeScale", typeScale.iv())
                // Derived from the percentage: 62 or less counts as "compact", so 62 sends compact
                // and 63 sends comfortable.
                put("density", if (densityPercent.iv() <= 62) "compact" else "comfortable")
                put("numerals", numerals.sv())
                // True from 110 upward: 110 sends true, 109 sends false.
                put("largeType", typeScale.iv() >= 110)
                put("highContrast", highContrast.bv())
                put("reducedMotion", reducedMotion.bv())
                putJsonObject("notifications") {
                    put("inApp", inApp.bv())
                    put("push", push.bv())
                    put("sms", sms.bv())
                    // Email is always sent as false.
                    put("email", false)
                }
            }
            repository.updatePreferences(prefs)
            // Set only after updatePreferences returns without throwing; any failure sets error
            // instead.
            saved.value = true
        }.onFailure { error.value = it.userMessage() }
    }
}
