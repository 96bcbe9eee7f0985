/*
 * Removes the account password through the repository, sending the stored challenge and OTP, then
 * reports the outcome in passwordMsg.
 */
package ir.lansavan.app.ui

import androidx.compose.runtime.MutableState
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.userMessage

internal suspend fun clearPasswordAction(repo: LansavanRepository, currentPassword: MutableState<String>, newPassword: MutableState<String>, passwordChallenge: MutableState<String>, passwordOtp: MutableState<String>, passwordMsg: MutableState<String>) {
    try {
        // A blank current password is sent as null, not as an empty string.
        repo.clearPassword(currentPassword.value.takeIf { it.isNotBlank() }, passwordChallenge.value, passwordOtp.value)
        passwordMsg.value = Copy.Settings.passwordRemoved
        // The fields are reset only after success, so a failed attempt keeps the input for a
        // retry.
        currentPassword.value = ""
        newPassword.value = ""
        passwordOtp.value = ""
        passwordChallenge.value = ""
    } catch (e: Throwable) {
        passwordMsg.value = userMessage(e)
    }
}
