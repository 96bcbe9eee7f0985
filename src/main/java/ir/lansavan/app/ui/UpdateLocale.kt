/*
 * Asks the repository to switch to the next locale, with no busy flag; error is only written on
 * failure, never cleared first.
 */
package ir.lansavan.app.ui

import androidx.compose.runtime.MutableState
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.userMessage

internal suspend fun updateLocale(repository: LansavanRepository, next: String, error: MutableState<String?>) {
    runCatching {
        repository.updateLocale(next)
    }.onFailure { error.value = it.userMessage() }
}
