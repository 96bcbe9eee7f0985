/*
 * Holds display preferences as Compose snapshot state. load restores them from a private
 * SharedPreferences file, persist writes them back, and applyServerPrefs overlays values from a
 * server JSON object. Density and type scale are integer percentages kept within fixed bounds,
 * with legacy keys or defaults used when no usable value exists. Each of these three paths ends
 * with bump, so readers of revision recompose even if no single property changed.
 */
package ir.lansavan.app.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ir.lansavan.app.bool
import ir.lansavan.app.int_
import ir.lansavan.app.str
import kotlinx.serialization.json.JsonObject
import kotlin.math.roundToInt

/**
 * Live user display preferences.
 * Mutating these properties triggers recomposition everywhere they are read.
 */
object LansavanUi {
    var locale by mutableStateOf("fa")
    var theme by mutableStateOf("system")
    /**
     * 75 is the default because layoutScale divides by it, giving a multiplier of exactly 1.0.
     */
    var densityPercent by mutableIntStateOf(DensityDefault)
    var typeScale by mutableIntStateOf(TypeScaleDefault)
    var numerals by mutableStateOf("persian")
    var highContrast by mutableStateOf(false)
    var reducedMotion by mutableStateOf(false)

    const val DensityMin = 40
    const val DensityMax = 140
    const val DensityDefault = 75
    const val TypeScaleMin = 70
    const val TypeScaleMax = 160
    const val TypeScaleDefault = 100

    /** True when the active theme resolved to a dark palette. */
    var resolvedDark by mutableStateOf(true)

    /** Bumped by [bump]; reading it makes composables re-render. */
    var revision by mutableIntStateOf(0)

    val isFa: Boolean get() = locale == "fa"

    val usePersianDigits: Boolean get() = numerals == "persian"

    /** Compose.dp multiplier (1.0 at the default density of 75%). */
    val layoutScale: Float get() = densityPercent / DensityDefault.toFloat()

    /** Compose.sp multiplier (1.0 at the default type scale of 100%). */
    val textScale: Float get() = typeScale / 100f

    fun bump() { revision += 1 }

    // Setter forms the callers use; the JVM names differ from the properties' own setters.
    @JvmName("applyLocale") fun setLocale(value: String) { locale = value }
    @JvmName("applyNumerals") fun setNumerals(value: String) { numerals = value }
    @JvmName("applyDensityPercent") fun setDensityPercent(value: Int) { densityPercent = value }
    @JvmName("applyTypeScale") fun setTypeScale(value: Int) { typeScale = value }

    fun load(context: Context) {
        val prefs = context.getSharedPreferences("lansavan.ui", Context.MODE_PRIVATE)
        locale = prefs.getString("locale", "fa") ?: "fa"
        theme = prefs.getString("theme", "system") ?: "system"
        // The -1 default lies outside 40..140, so a missing or out-of-range value falls back to
        // the legacy density string: "compact" gives 55, anything else gives 75.
        densityPercent = prefs.getInt("densityPercent", -1).let { stored ->
            if (stored in DensityMin..DensityMax) stored
            else if (prefs.getString("density", "") == "compact") 55 else DensityDefault
        }
        // As with density, -1 marks a missing value; the legacy largeType flag then gives 112,
        // otherwise 100.
        typeScale = prefs.getInt("typeScale", -1).let { stored ->
            if (stored in TypeScaleMin..TypeScaleMax) stored
            else if (prefs.getBoolean("largeType", false)) 112 else TypeScaleDefault
        }
        // The default depends on locale, so locale must be assigned above this line first; a
        // stored "fa" locale with no numerals key yields "persian".
        numerals = prefs.getString("numerals", if (locale == "fa") "persian" else "latin")
            ?: if (locale == "fa") "persian" else "latin"
        highContrast = prefs.getBoolean("highContrast", false)
        reducedMotion = prefs.getBoolean("reducedMotion", false)
        bump()
    }

    fun persist(context: Context) {
        // apply() commits the edit asynchronously, so the values may not be on disk yet when this
        // returns.
        context.getSharedPreferences("lansavan.ui", Context.MODE_PRIVATE)
            .edit()
            .putString("locale", locale)
            .putString("theme", theme)
            .putInt("densityPercent", densityPercent)
            .putInt("typeScale", typeScale)
            .putString("numerals", numerals)
            .putBoolean("highContrast", highContrast)
            .putBoolean("reducedMotion", reducedMotion)
            .apply()
        bump()
    }

    /** Apply UI prefs received from the server. */
    fun applyServerPrefs(prefs: JsonObject) {
        // Absent keys leave theme, numerals and the flags unchanged, but density and type scale
        // are always reassigned, falling back to legacy or default values.
        str(prefs, "theme")?.let { theme = it }
        densityPercent = coerceDensityPercent(prefs)
        typeScale = coerceTypeScale(prefs)
        str(prefs, "numerals")?.let { numerals = it }
        bool(prefs, "highContrast")?.let { highContrast = it }
        bool(prefs, "reducedMotion")?.let { reducedMotion = it }
        bump()
    }

    /**
     * Out-of-range server values are clamped rather than rejected as in load: 200 becomes 140 and
     * 10 becomes 40.
     */
    fun coerceDensityPercent(prefs: JsonObject): Int =
        int_(prefs, "densityPercent")
            ?.coerceIn(DensityMin, DensityMax)
            ?: if (str(prefs, "density") == "compact") 55 else DensityDefault

    fun coerceTypeScale(prefs: JsonObject): Int =
        int_(prefs, "typeScale")
            ?.coerceIn(TypeScaleMin, TypeScaleMax)
            ?: if (bool(prefs, "largeType") == true) 112 else TypeScaleDefault

    /**
     * Rounds, then clamps: 54.6 becomes 55 and 30.2 becomes 40.
     */
    fun snapDensity(value: Float): Int = value.roundToInt().coerceIn(DensityMin, DensityMax)

    fun snapTypeScale(value: Float): Int = value.roundToInt().coerceIn(TypeScaleMin, TypeScaleMax)
}
