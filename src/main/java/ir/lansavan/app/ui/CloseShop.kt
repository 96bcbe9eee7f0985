/*
 * Closes the shop through the repository with shopSaving raised and error cleared; success resets
 * the confirmClose flag, failure puts the user message in error, and shopSaving drops either way.
 */
package ir.lansavan.app.ui

import androidx.compose.runtime.MutableState
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.userMessage

internal suspend fun closeShop(repository: LansavanRepository, shopSaving: MutableState<Boolean>, error: MutableState<String?>, confirmClose: MutableState<Boolean>) {
    shopSaving.value = true
    error.value = null
    runCatching {
        repository.closeShop()
    }.onSuccess { confirmClose.value = false }.onFailure { error.value = it.userMessage() }
    shopSaving.value = false
}
