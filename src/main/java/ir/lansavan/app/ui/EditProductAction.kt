/*
 * Binds one product JSON object to an edit handler as a no-argument callback.
 */
package ir.lansavan.app.ui

import kotlinx.serialization.json.JsonObject

internal class EditProductAction(
    private val onEdit: (JsonObject) -> Unit,
    private val item: JsonObject,
) : () -> Unit {
    override fun invoke() = onEdit(item)
}
