package ir.lansavan.app.ui

import androidx.compose.runtime.MutableState
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.userMessage

// Step 2, part 1: request a code for the new number. The call returns a new
// challenge and a replacement phone token, both kept for the confirm step.
internal suspend fun requestNewPhone(
    repo: LansavanRepository,
    e164: String,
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
        val r = repo.requestNewPhone(phoneToken.value, e164)
        phoneChallenge.value = r.first
        // The returned token replaces the one from step 1. confirmNewPhone sends whatever token is
        // held here.
        phoneToken.value = r.second
        // Clears the code typed for the current number so it is not sent with the new challenge.
        phoneCode.value = ""
        phoneStep.value = "newCode"
    } catch (e: Throwable) {
        error.value = userMessage(e)
    } finally {
        phoneBusy.value = false
    }
}
