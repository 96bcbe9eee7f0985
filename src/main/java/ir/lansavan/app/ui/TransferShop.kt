/*
 * Transfers the shop to the number e164 with shopSaving raised and error cleared; success empties
 * transferPhone and sets saved, while failure puts the message in error.
 */
package ir.lansavan.app.ui

import androidx.compose.runtime.MutableState
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.userMessage

internal suspend fun transferShop(repository: LansavanRepository, e164: String, shopSaving: MutableState<Boolean>, error: MutableState<String?>, transferPhone: MutableState<String>, saved: MutableState<Boolean>) {
    shopSaving.value = true
    error.value = null
    runCatching {
        repository.transferShop(e164)
    }.onSuccess { transferPhone.value = ""; saved.value = true }.onFailure { error.value = it.userMessage() }
    // Runs after either outcome, so the busy flag never stays set.
    shopSaving.value = false
}
