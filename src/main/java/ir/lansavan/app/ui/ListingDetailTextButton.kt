/*
 * Renders the deal dialog's submit button. A tap posts the deal request in a coroutine and reports
 * the result through busy, error, dialog and note states owned by the caller.
 */
package ir.lansavan.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.moneyInputDigits
import ir.lansavan.app.userMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Sends the deal request; a counter offer is only sent when the listed price isn't accepted. */
@Composable
internal fun ListingDetailTextButton(
    itemId: String?,
    scope: CoroutineScope,
    repository: LansavanRepository,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    agreeListed: MutableState<Boolean>,
    proposed: MutableState<String>,
    dealNotes: MutableState<String>,
    dealOpen: MutableState<Boolean>,
    note: MutableState<String?>,
) {
    TextButton(
        onClick = {
            if (itemId != null) scope.launch {
                // Setting busy disables the button, so a second tap cannot send a duplicate
                // request while this one is running.
                busy.value = true
                error.value = null
                try {
                    val offer = if (!agreeListed.value && repository.lastCapabilities.allowCounterOffer) {
                        // A proposed value that is empty or too large for a Long becomes null, so
                        // the request then carries no offer.
                        moneyInputDigits(proposed.value).toLongOrNull()
                    } else null
                    // Notes are trimmed, and blank notes are sent as null.
                    repository.requestDeal(itemId, offer, dealNotes.value.trim().ifBlank { null })
                    // The dialog closes and the note appears only after requestDeal returns
                    // without throwing.
                    dealOpen.value = false; note.value = Copy.Compose.done
                } catch (e: Throwable) {
                    error.value = userMessage(e)
                } finally {
                    // Clearing busy in finally re-enables the button after both success and
                    // failure.
                    busy.value = false
                }
            }
        },
        enabled = !busy.value,
    ) { Text(Copy.Home.submitDeal) }
}
