package ir.lansavan.app.ui

import androidx.compose.ui.graphics.Color

/** A semantic color set for one theme. */
data class LansavanPalette(
    val bg: Color,
    val surface: Color,
    val surface2: Color,
    val accent: Color,
    val accentFg: Color,
    val fg: Color,
    val muted: Color,
    val live: Color,
    val border: Color,
    val danger: Color,
)
