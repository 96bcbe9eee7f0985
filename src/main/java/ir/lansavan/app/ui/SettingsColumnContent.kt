/*
 * Renders the settings rows (language, theme, density, type scale, numerals, contrast, motion and
 * three notification toggles) and writes each change back through shared state. Every control
 * reads its current value from a MutableState held by the caller, and its callback writes the new
 * value into that state before calling persistPrefs with the full set of states. Language, density
 * and type scale also push the value into LansavanUi right away. The two sliders persist only when
 * a drag ends, not on every step.
 */
package ir.lansavan.app.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.lansavan.app.LansavanRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Settings rows inside the settings [LuxuryCard]. */
internal class SettingsColumnContent(
    private val context: Context,
    private val scope: CoroutineScope,
    private val repo: LansavanRepository,
    private val localeState: MutableState<String>,
    private val numeralsState: MutableState<String>,
    private val themeState: MutableState<String>,
    private val densityPercentState: MutableIntState,
    private val typeScaleState: MutableIntState,
    private val highContrastState: MutableState<Boolean>,
    private val reducedMotionState: MutableState<Boolean>,
    private val inAppState: MutableState<Boolean>,
    private val pushState: MutableState<Boolean>,
    private val smsState: MutableState<Boolean>,
    private val savedState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val sliderDraggingState: MutableState<Boolean>,
) {
    /**
     * As a member extension on ColumnScope, this runs only where both a ColumnScope receiver and
     * this instance are in scope, so the rows stack in the caller's Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // The selected label comes from the position of the stored code in the code list. An
        // unknown code such as "de" gives indexOf -1, which coerceAtLeast turns into 0, so the
        // first option is shown. The callback index is used directly on the two-item code list, so
        // it must stay in range of the options.
        LansavanCombo(
            label = Copy.Settings.language,
            selected = listOf(Copy.Settings.languageFa, Copy.Settings.languageEn)[listOf("fa", "en").indexOf(localeState.value).coerceAtLeast(0)],
            options = listOf(Copy.Settings.languageFa, Copy.Settings.languageEn),
            hint = Copy.Settings.languageHint,
        ) { index ->
            val next = listOf("fa", "en")[index]
            // The state is set before LansavanUi.setLocale so that the combo and the UI show the same
            // locale during recomposition.
            localeState.value = next
            LansavanUi.setLocale(next)
            // Keep the numeral style in line with the chosen language
            if (next == "fa" && numeralsState.value == "latin") {
                // A switch to "fa" while numerals are "latin" also moves numerals to "persian".
                // Any other pairing is left as it is.
                numeralsState.value = "persian"
                LansavanUi.setNumerals("persian")
            }
            // A switch to "en" while numerals are "persian" moves numerals to "latin", mirroring
            // the branch above.
            if (next == "en" && numeralsState.value == "persian") {
                numeralsState.value = "latin"
                LansavanUi.setNumerals("latin")
            }
            // Numeral changes made above are already in state and in LansavanUi when these two
            // persist calls run.
            LansavanUi.persist(context)
            persistPrefs(context, scope, themeState, densityPercentState, typeScaleState, numeralsState, highContrastState, reducedMotionState, repo, inAppState, pushState, smsState, savedState, errorState)
            // Runs in a coroutine on scope, so the handler returns without waiting for the
            // repository.
            scope.launch { updateLocale(repo, next, errorState) }
        }
        Spacer(Modifier.height(16.dp))

        LansavanCombo(
            label = Copy.Settings.theme,
            selected = listOf(Copy.Settings.themeSystem, Copy.Settings.themeDark, Copy.Settings.themeLight)[listOf("system", "dark", "light").indexOf(themeState.value).coerceAtLeast(0)],
            options = listOf(Copy.Settings.themeSystem, Copy.Settings.themeDark, Copy.Settings.themeLight),
            hint = Copy.Settings.themeHint,
        ) { index ->
            val next = listOf("system", "dark", "light")[index]
            // Theme only updates state and persists. Unlike language, nothing is pushed into
            // LansavanUi here.
            themeState.value = next
            persistPrefs(context, scope, themeState, densityPercentState, typeScaleState, numeralsState, highContrastState, reducedMotionState, repo, inAppState, pushState, smsState, savedState, errorState)
        }
        Spacer(Modifier.height(16.dp))

        // onChange fires while dragging and applies the value live through LansavanUi, followed by
        // bump. Saving waits for onDone, so a drag is stored once at its final value.
        PercentSlider(
            label = Copy.Settings.density,
            value = densityPercentState.intValue,
            range = LansavanUi.DensityMin.toFloat()..LansavanUi.DensityMax.toFloat(),
            onChange = { value ->
                densityPercentState.intValue = value
                LansavanUi.setDensityPercent(value)
                LansavanUi.bump()
            },
            onDone = { persistPrefs(context, scope, themeState, densityPercentState, typeScaleState, numeralsState, highContrastState, reducedMotionState, repo, inAppState, pushState, smsState, savedState, errorState) },
            hint = Copy.Settings.densityHint,
            comfortMark = Copy.Settings.densityComfortMark,
            onDraggingChange = { sliderDraggingState.value = it },
        )
        Spacer(Modifier.height(8.dp))

        // Same flow as the density slider, with its own range and no comfort mark. Both sliders
        // write into the same sliderDraggingState.
        PercentSlider(
            label = Copy.Settings.typeScale,
            value = typeScaleState.intValue,
            range = LansavanUi.TypeScaleMin.toFloat()..LansavanUi.TypeScaleMax.toFloat(),
            onChange = { value ->
                typeScaleState.intValue = value
                LansavanUi.setTypeScale(value)
                LansavanUi.bump()
            },
            onDone = { persistPrefs(context, scope, themeState, densityPercentState, typeScaleState, numeralsState, highContrastState, reducedMotionState, repo, inAppState, pushState, smsState, savedState, errorState) },
            hint = Copy.Settings.typeScaleHint,
            onDraggingChange = { sliderDraggingState.value = it },
        )
        Spacer(Modifier.height(16.dp))

        // Unknown numeral codes fall back to the first option, as with language. Choosing numerals
        // here does not change the language.
        LansavanCombo(
            label = Copy.Settings.numerals,
            selected = listOf(Copy.Settings.numeralsFa, Copy.Settings.numeralsEn)[listOf("persian", "latin").indexOf(numeralsState.value).coerceAtLeast(0)],
            options = listOf(Copy.Settings.numeralsFa, Copy.Settings.numeralsEn),
        ) { index ->
            val next = listOf("persian", "latin")[index]
            numeralsState.value = next
            persistPrefs(context, scope, themeState, densityPercentState, typeScaleState, numeralsState, highContrastState, reducedMotionState, repo, inAppState, pushState, smsState, savedState, errorState)
        }
        Spacer(Modifier.height(16.dp))

        // Each toggle flips its state before calling persistPrefs, so anything that call reads
        // from the state sees the new value.
        SettingToggle(
            label = Copy.Settings.highContrast,
            checked = highContrastState.value,
            onToggle = {
                highContrastState.value = !highContrastState.value
                persistPrefs(context, scope, themeState, densityPercentState, typeScaleState, numeralsState, highContrastState, reducedMotionState, repo, inAppState, pushState, smsState, savedState, errorState)
            },
        )
        Spacer(Modifier.height(8.dp))

        SettingToggle(
            label = Copy.Settings.reducedMotion,
            checked = reducedMotionState.value,
            onToggle = {
                reducedMotionState.value = !reducedMotionState.value
                persistPrefs(context, scope, themeState, densityPercentState, typeScaleState, numeralsState, highContrastState, reducedMotionState, repo, inAppState, pushState, smsState, savedState, errorState)
            },
        )
        Spacer(Modifier.height(16.dp))
        // Section caption only; it has no state or callback.
        Text(Copy.Settings.notifications, color = LansavanColors.muted, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))

        // The notification toggles follow the same flip-then-persist order as the accessibility
        // toggles above.
        SettingToggle(
            label = Copy.Settings.inApp,
            checked = inAppState.value,
            onToggle = {
                inAppState.value = !inAppState.value
                persistPrefs(context, scope, themeState, densityPercentState, typeScaleState, numeralsState, highContrastState, reducedMotionState, repo, inAppState, pushState, smsState, savedState, errorState)
            },
        )
        Spacer(Modifier.height(8.dp))

        SettingToggle(
            label = Copy.Settings.push,
            checked = pushState.value,
            onToggle = {
                pushState.value = !pushState.value
                persistPrefs(context, scope, themeState, densityPercentState, typeScaleState, numeralsState, highContrastState, reducedMotionState, repo, inAppState, pushState, smsState, savedState, errorState)
            },
        )
        Spacer(Modifier.height(8.dp))

        // The last row. Like every other handler here, it passes the full set of states to
        // persistPrefs rather than only the one that changed.
        SettingToggle(
            label = Copy.Settings.sms,
            checked = smsState.value,
            onToggle = {
                smsState.value = !smsState.value
                persistPrefs(context, scope, themeState, densityPercentState, typeScaleState, numeralsState, highContrastState, reducedMotionState, repo, inAppState, pushState, smsState, savedState, errorState)
            },
        )
    }
}
