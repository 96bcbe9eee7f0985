/*
 * Holds the title, body text and emoji for one slide.
 */
package ir.lansavan.app.ui

internal data class Slide(val title: String, val body: String, val emoji: String)
