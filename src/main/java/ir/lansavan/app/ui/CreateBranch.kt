/*
 * Creates a branch from the trimmed name field, then clears the field, reloads the branch list and
 * sets saved. A busy flag brackets the call and the old error is cleared first.
 */
package ir.lansavan.app.ui

import androidx.compose.runtime.MutableState
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.userMessage
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonObject

internal class CreateBranch(
    private val repo: LansavanRepository,
    private val shopSaving: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val branchName: MutableState<String>,
    private val branches: MutableState<List<JsonObject>>,
    private val saved: MutableState<Boolean>,
) {
    suspend fun run() {
        shopSaving.value = true
        error.value = null
        try {
            val name = branchName.value.trim()
            repo.createBranch(name)
            // The field is cleared only after the create succeeds, so a failure keeps the typed
            // name.
            branchName.value = ""
            branches.value = repo.listBranches()
            saved.value = true
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops rather than showing as an
            // error.
            throw e
        } catch (e: Throwable) {
            error.value = e.userMessage()
        } finally {
            shopSaving.value = false
        }
    }
}
