/*
 * Wraps a Compose text button that, when clicked, launches the coroutine built by
 * deleteProductsJob in the caller's scope, handing it the target ids, repository, shop flag and
 * the screen's shared state holders.
 */
package ir.lansavan.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ir.lansavan.app.LansavanRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * The class keeps the caller's MutableState holders rather than their values, so the launched job
 * and the enabled check act on the same live state the screen reads.
 */
internal class DeleteProductsButton(
    private val scope: CoroutineScope,
    private val target: List<String>,
    private val repo: LansavanRepository,
    private val hasShop: Boolean,
    private val deleting: MutableState<Boolean>,
    private val pendingDelete: MutableState<List<String>?>,
    private val selected: MutableState<Set<String>>,
    private val items: MutableState<List<JsonObject>>,
    private val hasMore: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val page: MutableState<Int>
) {
    @Composable
    operator fun invoke() {
        // The click handler is rebuilt only when the scope, the targets, the repository or the shop flag change.
        val onClick = remember<() -> Unit>(scope, target, repo, hasShop) {
            {
                // deleteProductsJob is called on each click, building a fresh suspend block for
                // every launch.
                scope.launch(
                    block = deleteProductsJob(
                        target,
                        repo,
                        deleting,
                        pendingDelete,
                        selected,
                        hasShop,
                        items,
                        hasMore,
                        error,
                        page
                    )
                )
            }
        }
        // Reading deleting.value here subscribes this composable, so the button recomposes
        // disabled whenever deleting is true.
        TextButton(
            onClick = onClick,
            enabled = !deleting.value
        ) {
            Text("Delete")
        }
    }
}
