/*
 * Flips one product id in the shared selection; e.g. {a, b} with b gives {a}, with c gives {a, b,
 * c}.
 */
package ir.lansavan.app.ui

import androidx.compose.runtime.MutableState

internal class ToggleProductSelection(
    private val id: String,
    private val selectedState: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        if (id.isBlank()) return
        selectedState.value =
            selectedState.value.let { current ->
                if (current.contains(id)) current - id else current + id
            }
    }
}
