/*
 * Exposes each semantic color as a getter that calls palette() on every read, so callers see
 * whatever palette it returns at that moment rather than a value stored earlier.
 */
package ir.lansavan.app.ui

import androidx.compose.ui.graphics.Color

/** Colors of the active palette. */
object LansavanColors {
    val bg: Color get() = palette().bg
    val surface: Color get() = palette().surface
    val surface2: Color get() = palette().surface2
    val accent: Color get() = palette().accent
    val accentFg: Color get() = palette().accentFg
    val fg: Color get() = palette().fg
    val muted: Color get() = palette().muted
    val live: Color get() = palette().live
    val border: Color get() = palette().border
    val danger: Color get() = palette().danger
}
