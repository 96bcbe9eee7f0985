/*
 * Click handler for a listing row, usable wherever a () -> Unit is expected. Invoking it loads the
 * full listing by the row's itemId and passes it to onOpenListing, or writes a message into error.
 */
package ir.lansavan.app.ui

import androidx.compose.runtime.MutableState
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.str
import ir.lansavan.app.userMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

internal class ListingRowClick(
    private val row: JsonObject,
    private val scope: CoroutineScope,
    private val onOpenListing: (JsonObject) -> Unit,
    private val repository: LansavanRepository,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // A row without an itemId makes the click do nothing and starts no coroutine.
        val listingId = str(row, "itemId") ?: return
        scope.launch {
            try {
                val opened = repository.listing(listingId)
                onOpenListing(opened)
            } catch (err: Throwable) {
                error.value = userMessage(err)
            }
        }
    }
}
