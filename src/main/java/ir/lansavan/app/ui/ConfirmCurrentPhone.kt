package ir.lansavan.app.ui

import androidx.compose.runtime.MutableState
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.userMessage

// Step 1 of the phone change: confirm the CURRENT number with the code sent to it.
// On success the returned phone token authorizes the next step.
internal suspend fun confirmCurrentPhone(
    repo: LansavanRepository,
    phoneBusy: MutableState<Boolean>,
    error: MutableState<String?>,
    phoneToken: MutableState<String>,
    phoneChallenge: MutableState<String>,
    phoneCode: MutableState<String>,
    phoneStep: MutableState<String>,
) {
    phoneBusy.value = true
    error.value = null
    try {
        // If this throws, the token, code and step are left unchanged, so the user can fix the
        // code and retry.
        phoneToken.value = repo.confirmCurrentPhone(phoneChallenge.value, phoneCode.value)
        phoneCode.value = ""
        phoneStep.value = "newPhone"
    } catch (e: Throwable) {
        error.value = userMessage(e)
    } finally {
        // Runs on success and failure alike, so the busy flag never stays set.
        phoneBusy.value = false
    }
}
