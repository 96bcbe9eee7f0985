package ir.lansavan.app.ui

import android.content.Context
import android.content.res.Configuration
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

// Lansavan palette, mapped to a Material 3 color scheme.
@Composable
fun LansavanTheme(content: @Composable () -> Unit) {
    // Resolve the palette from the look settings. An explicit "light" or "dark"
    // overrides the system dark/light (isSystemInDarkTheme); anything else follows
    // it. The same resolved flag is stored in LansavanUi.resolvedDark.
    // Read the settings revision so a picker change recomposes the restyle.
    LansavanUi.revision
    val systemDark = isSystemInDarkTheme()
    val dark = when (LansavanUi.theme) {
        "light" -> false
        "dark" -> true
        else -> systemDark
    }
    // Written only after the composition applies, so palette() called during this pass still reads
    // the previous value.
    SideEffect { LansavanUi.resolvedDark = dark }
    val pal = if (dark) {
        if (LansavanUi.highContrast) HighContrastDark else DarkPalette
    } else {
        if (LansavanUi.highContrast) HighContrastLight else LightPalette
    }

    val scheme = if (dark) {
        darkColorScheme(
            primary = pal.accent,
            onPrimary = pal.accentFg,
            background = pal.bg,
            onBackground = pal.fg,
            surface = pal.surface,
            onSurface = pal.fg,
            surfaceVariant = pal.surface2,
            onSurfaceVariant = pal.muted,
            error = pal.danger,
            outline = pal.border,
        )
    } else {
        lightColorScheme(
            primary = pal.accent,
            onPrimary = pal.accentFg,
            background = pal.bg,
            onBackground = pal.fg,
            surface = pal.surface,
            onSurface = pal.fg,
            surfaceVariant = pal.surface2,
            onSurfaceVariant = pal.muted,
            error = pal.danger,
            outline = pal.border,
        )
    }

    // Apply the look profile over the whole UI: the layout scale changes logical
    // dp, the text scale changes sp relative to it, and the direction follows the
    // language (right-to-left for Persian). The system Density is also provided as
    // LocalUnscaledDensity so UnscaledDensity can put it back for a subtree.
    val sysDensity = LocalDensity.current
    LansavanUi.revision // rebuild on look-setting changes
    // Clamped because layoutScale divides fontScale below, so it must stay above zero.
    val layoutScale = LansavanUi.layoutScale.coerceIn(0.5f, 1.9f)
    val fontScale = LansavanUi.textScale.coerceIn(0.7f, 1.6f)
    MaterialTheme(
        colorScheme = scheme,
    ) {
        // Dividing fontScale by layoutScale keeps text tied to textScale alone. With layoutScale
        // 1.5 and textScale 1.0, density grows 1.5× and fontScale shrinks 1.5×, so 16sp stays at
        // system size while dp grows.
        CompositionLocalProvider(
            LocalLayoutDirection provides if (LansavanUi.isFa) LayoutDirection.Rtl else LayoutDirection.Ltr,
            LocalUnscaledDensity provides sysDensity,
            LocalDensity provides Density(
                density = sysDensity.density * layoutScale,
                fontScale = sysDensity.fontScale * fontScale / layoutScale,
            ),
        ) {
            content()
        }
    }
}

/**
 * Colors are positional, so their order must match LansavanPalette's constructor.
 */
private val DarkPalette = LansavanPalette(
    Color(0xFF0C0E12), Color(0xFF141820), Color(0xFF1C212C),
    Color(0xFFC4A574), Color(0xFF1A140C),
    Color(0xFFF4EFE6), Color(0xFF9AA3B2),
    Color(0xFF2FBF7A), Color(0x33C4A574), Color(0xFFE35D5D),
)

private val LightPalette = LansavanPalette(
    Color(0xFFF3EFE6), Color(0xFFFFFBF5), Color(0xFFEBE6DA),
    Color(0xFF8C6A32), Color(0xFFFFFBF5),
    Color(0xFF16181D), Color(0xFF6B655C),
    Color(0xFF1F8F58), Color(0x66C4A574), Color(0xFFC44B3C),
)

// High-contrast variants — a clearly stronger foreground/ink + a firmer border.
private val HighContrastDark = DarkPalette.copy(
    fg = Color(0xFFFFF8EC),
    muted = Color(0xFFC5CCD8),
    border = Color(0x88C4A574),
)
/**
 * copy keeps every other color from the base palette, and only fg, muted and border change.
 */
private val HighContrastLight = LightPalette.copy(
    fg = Color(0xFF0B0C0F),
    muted = Color(0xFF3F3B35),
    border = Color(0x998C6A32),
)

/**
 * Reads the night bits of uiMode from a plain Context, usable where no composition exists.
 */
fun resolveSystemDark(context: Context): Boolean =
    (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
        Configuration.UI_MODE_NIGHT_YES

// The screen's density before the look scaling is applied. Wrapping content in
// UnscaledDensity puts this density back for just that subtree, so anything drawn
// there keeps its absolute size while the layout around it still scales.
val LocalUnscaledDensity = staticCompositionLocalOf { Density(1f, 1f) }

@Composable
fun UnscaledDensity(content: @Composable () -> Unit) {
    // Restores fontScale too, so text inside ignores the text scale. Outside LansavanTheme the
    // fallback is Density(1f, 1f).
    CompositionLocalProvider(LocalDensity provides LocalUnscaledDensity.current, content = content)
}

/**
 * Not composable, so it relies on resolvedDark from LansavanTheme and must mirror the palette choice
 * made there.
 */
internal fun palette(): LansavanPalette {
    LansavanUi.revision // follow look changes
    val base = if (LansavanUi.resolvedDark) DarkPalette else LightPalette
    return if (LansavanUi.highContrast) {
        if (LansavanUi.resolvedDark) HighContrastDark else HighContrastLight
    } else base
}
