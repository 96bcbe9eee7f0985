/*
 * Asks the repository for a security OTP challenge used for deletion, with phoneBusy set around
 * the call and failures routed into error.
 */
package ir.lansavan.app.ui

import androidx.compose.runtime.MutableState
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.userMessage

internal suspend fun requestDeleteOtp(repo: LansavanRepository, phoneBusy: MutableState<Boolean>, error: MutableState<String?>, deleteChallenge: MutableState<String>, deleteOtp: MutableState<String>) {
    phoneBusy.value = true
    // Any earlier error is cleared before the request starts.
    error.value = null
    try {
        val challenge = repo.requestSecurityOtp()
        deleteChallenge.value = challenge
        // The typed code is reset so it is entered afresh for the new challenge.
        deleteOtp.value = ""
    } catch (e: Throwable) {
        error.value = userMessage(e)
    } finally {
        // Runs on success and on failure.
        phoneBusy.value = false
    }
}
