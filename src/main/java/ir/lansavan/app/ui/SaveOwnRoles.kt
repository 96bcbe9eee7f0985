/*
 * Saves the current role value as the user's own roles with shopSaving raised; success sets saved,
 * failure puts the user message in error, and shopSaving drops in both cases.
 */
package ir.lansavan.app.ui

import androidx.compose.runtime.MutableState
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.userMessage

internal suspend fun saveOwnRoles(repository: LansavanRepository, shopSaving: MutableState<Boolean>, error: MutableState<String?>, role: MutableState<String>, saved: MutableState<Boolean>) {
    shopSaving.value = true
    error.value = null
    runCatching {
        repository.updateOwnRoles(role.value)
    }.onSuccess { saved.value = true }.onFailure { error.value = it.userMessage() }
    shopSaving.value = false
}
