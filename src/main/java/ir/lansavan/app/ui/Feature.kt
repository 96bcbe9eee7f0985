/*
 * Immutable value pairing an emoji string with a title string.
 */
package ir.lansavan.app.ui

internal data class Feature(val emoji: String, val title: String)
