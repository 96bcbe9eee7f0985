/*
 * Submits a support ticket from the trimmed subject and body, then clears the form, shows the
 * ticket list and reloads it. The sending flag stays true for the whole attempt.
 */
package ir.lansavan.app.ui

import androidx.compose.runtime.MutableState
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.userMessage
import kotlinx.serialization.json.JsonObject

internal class SendSupportTicket(
    private val repo: LansavanRepository,
    private val sending: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val subject: MutableState<String>,
    private val body: MutableState<String>,
    private val view: MutableState<String>,
    private val tickets: MutableState<List<JsonObject>>,
) {
    suspend operator fun invoke() {
        sending.value = true; error.value = null
        try {
            val s = subject.value.trim(); val b = body.value.trim()
            repo.createSupportTicket(s, b)
            // This runs only after creation succeeds, so a failed send keeps the typed text.
            subject.value = ""; body.value = ""; view.value = "tickets"
            tickets.value = repo.supportTickets()
        } catch (e: Throwable) {
            error.value = userMessage(e)
        } finally {
            sending.value = false
        }
    }
}
