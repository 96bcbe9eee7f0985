/*
 * Sets a new password through the repository, sending the current password, challenge and OTP. It
 * mirrors clearPasswordAction apart from passing newPassword and its success message.
 */
package ir.lansavan.app.ui

import androidx.compose.runtime.MutableState
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.userMessage

internal suspend fun setPasswordAction(repo: LansavanRepository, currentPassword: MutableState<String>, newPassword: MutableState<String>, passwordChallenge: MutableState<String>, passwordOtp: MutableState<String>, passwordMsg: MutableState<String>) {
    try {
        // A blank current password becomes null.
        repo.setPassword(currentPassword.value.takeIf { it.isNotBlank() }, newPassword.value, passwordChallenge.value, passwordOtp.value)
        passwordMsg.value = Copy.Settings.saved
        // All four fields reset only on success, so a failed attempt keeps the input for a retry.
        currentPassword.value = ""
        newPassword.value = ""
        passwordOtp.value = ""
        passwordChallenge.value = ""
    } catch (e: Throwable) {
        passwordMsg.value = userMessage(e)
    }
}
