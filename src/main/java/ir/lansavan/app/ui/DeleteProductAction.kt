/*
 * Stages one product id for deletion as a one-element list in shared state; blank ids do nothing.
 */
package ir.lansavan.app.ui

import androidx.compose.runtime.MutableState

internal class DeleteProductAction(
    private val id: String,
    private val pendingDeleteState: MutableState<List<String>?>,
) : () -> Unit {
    override fun invoke() {
        if (id.isBlank()) return
        pendingDeleteState.value = listOf(id)
    }
}
