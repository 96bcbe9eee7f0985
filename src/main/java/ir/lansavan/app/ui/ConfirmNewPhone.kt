package ir.lansavan.app.ui

import androidx.compose.runtime.MutableState
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.userMessage

// Step 2, part 2: confirm the new number's code. On success the phone-change
// state is reset and the saved flag is set.
internal suspend fun confirmNewPhone(
    repo: LansavanRepository,
    phoneBusy: MutableState<Boolean>,
    error: MutableState<String?>,
    phoneToken: MutableState<String>,
    phoneChallenge: MutableState<String>,
    phoneCode: MutableState<String>,
    phoneStep: MutableState<String>,
    newPhone: MutableState<String>,
    saved: MutableState<Boolean>,
) {
    phoneBusy.value = true
    error.value = null
    try {
        // On failure the step, token and challenge are left unchanged, so a corrected code is
        // retried against the same challenge.
        repo.confirmNewPhone(phoneToken.value, phoneChallenge.value, phoneCode.value)
        phoneStep.value = "idle"
        phoneCode.value = ""
        newPhone.value = ""
        // Reached only when the confirm call returns without throwing.
        saved.value = true
    } catch (e: Throwable) {
        error.value = userMessage(e)
    } finally {
        phoneBusy.value = false
    }
}
