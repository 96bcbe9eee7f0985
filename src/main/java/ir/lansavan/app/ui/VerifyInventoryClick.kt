/*
 * Click handler that verifies one product's inventory in a coroutine, then reloads the product
 * list with reset set to true. While it runs, the product id sits in verifyingIdState, and any
 * thrown error is reported through errorState.
 */
package ir.lansavan.app.ui

import androidx.compose.runtime.MutableState
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.userMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

internal class VerifyInventoryClick(
    private val id: String,
    private val scope: CoroutineScope,
    private val repo: LansavanRepository,
    private val verifyingIdState: MutableState<String?>,
    private val errorState: MutableState<String?>,
    private val hasShop: Boolean,
    private val itemsState: MutableState<List<JsonObject>>,
    private val selectedState: MutableState<Set<String>>,
    private val hasMoreState: MutableState<Boolean>,
    private val pageState: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        if (id.isBlank()) return
        scope.launch {
            verifyingIdState.value = id
            // Clears any earlier error so only this attempt's outcome is shown.
            errorState.value = null
            try {
                repo.verifyInventory(id)
                // Reached only if verifyInventory returns without throwing; a failed verification
                // skips the reload.
                loadProducts(
                    hasShop = hasShop,
                    repo = repo,
                    itemsState = itemsState,
                    selectedState = selectedState,
                    hasMoreState = hasMoreState,
                    errorState = errorState,
                    pageState = pageState,
                    reset = true,
                )
            } catch (e: Throwable) {
                errorState.value = userMessage(e)
            } finally {
                // Cleared in finally so no id stays marked as verifying after success or failure.
                verifyingIdState.value = null
            }
        }
    }
}
