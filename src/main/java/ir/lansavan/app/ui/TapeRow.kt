package ir.lansavan.app.ui

/**
 * Private at top level, so visible only inside this file.
 */
private data class TapeRow(
    val model: String,
    val spec: String,
    val price: String,
    val fresh: Boolean,
)
