/*
 * Deletes the branch with the given id, reloads the list into shared state and marks saved,
 * storing any failure as a user message.
 */
package ir.lansavan.app.ui

import androidx.compose.runtime.MutableState
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.userMessage
import kotlinx.serialization.json.JsonObject

// delete a branch, then refresh the branches list
internal class DeleteBranch(
    private val repo: LansavanRepository,
    private val id: String,
    private val branches: MutableState<List<JsonObject>>,
    private val saved: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    suspend fun run() {
        runCatching {
            repo.deleteBranch(id)
            // If the delete throws, the list is not reloaded and saved stays unchanged.
            branches.value = repo.listBranches()
            saved.value = true
        }.onFailure { error.value = it.userMessage() }
    }
}
