/*
 * Immutable value grouping model, spec and price text with a fresh flag.
 */
package ir.lansavan.app.ui

internal data class TapeRow(
    val model: String,
    val spec: String,
    val price: String,
    val fresh: Boolean,
)
