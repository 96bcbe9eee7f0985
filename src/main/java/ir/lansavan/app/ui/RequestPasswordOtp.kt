/*
 * Requests a security OTP challenge and stores it in passwordChallenge. Unlike requestDeleteOtp,
 * it sets no busy flag and reports both success and failure through passwordMsg.
 */
package ir.lansavan.app.ui

import androidx.compose.runtime.MutableState
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.userMessage

internal suspend fun requestPasswordOtp(repo: LansavanRepository, passwordChallenge: MutableState<String>, passwordOtp: MutableState<String>, passwordMsg: MutableState<String>) {
    try {
        val challenge = repo.requestSecurityOtp()
        passwordChallenge.value = challenge
        // The typed code is reset for the new challenge.
        passwordOtp.value = ""
        passwordMsg.value = Copy.Auth.otpSent
    } catch (e: Throwable) {
        passwordMsg.value = userMessage(e)
    }
}
