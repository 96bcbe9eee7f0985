/*
 * Sends the stored delete challenge and OTP to the repository with phoneBusy raised and any
 * earlier error cleared.
 */
package ir.lansavan.app.ui

import androidx.compose.runtime.MutableState
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.userMessage

internal suspend fun deleteOwnAccount(repository: LansavanRepository, phoneBusy: MutableState<Boolean>, error: MutableState<String?>, deleteChallenge: MutableState<String>, deleteOtp: MutableState<String>) {
    phoneBusy.value = true
    error.value = null
    runCatching {
        repository.deleteOwnAccount(deleteChallenge.value, deleteOtp.value)
    }.onFailure {
        error.value = it.userMessage()
        phoneBusy.value = false
    }
}
