/*
 * Loads support tickets from the repository into Compose state and reports any failure as a
 * user-facing error message.
 */
package ir.lansavan.app.ui

import androidx.compose.runtime.MutableState
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.userMessage
import kotlinx.serialization.json.JsonObject

internal class LoadSupportTickets(
    private val repo: LansavanRepository,
    private val tickets: MutableState<List<JsonObject>>,
    private val error: MutableState<String?>,
) {
    suspend operator fun invoke() {
        try {
            // The list is replaced only when the fetch succeeds.
            tickets.value = repo.supportTickets()
        } catch (e: Throwable) {
            error.value = userMessage(e)
        }
    }
}
