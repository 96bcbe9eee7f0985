package ir.lansavan.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.PlatformCapabilities
import ir.lansavan.app.toEnglishDigits
import ir.lansavan.app.userMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// LoginScreen helpers: back navigation, requesting and verifying the one-time code,
// password sign-in, and the state readers and writers they use.
// Used here, declared elsewhere in this file:
//   internal fun setCode(state: MutableState<String>, s: String)
//   internal fun setChallengeId(state: MutableState<String?>, s: String?)
//   internal fun setError(state: MutableState<String?>, s: String?)
//   private fun setAutoTried(state: MutableState<String>, s: String)
//   internal fun e164(s: String): String?

private const val LoginMethodPassword = "password"

internal fun readLoginMethod(state: MutableState<String>): String = state.value

internal fun readPhone(state: MutableState<String>): String = state.value

internal fun readPassword(state: MutableState<String>): String = state.value

internal fun readPasswordVisible(state: MutableState<Boolean>): Boolean = state.value

internal fun setPasswordVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

internal fun readCode(state: MutableState<String>): String = state.value

private fun readChallengeId(state: MutableState<String?>): String? = state.value

internal fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, loading: Boolean) {
    state.value = loading
}

private fun readError(state: MutableState<String?>): String? = state.value

internal fun readResendSeconds(state: MutableIntState): Int = state.intValue

private fun readAutoTried(state: MutableState<String>): String = state.value

internal fun readCapabilities(state: MutableState<PlatformCapabilities>): PlatformCapabilities = state.value

private fun goBack(
    reset: Boolean,
    onBack: () -> Unit,
    challengeId: MutableState<String?>,
    code: MutableState<String>,
    errorMessage: MutableState<String?>,
    autoTried: MutableState<String>
) {
    // Resetting drops the current challenge, so primaryAction goes back to requesting a code
    // instead of leaving the screen.
    if (reset) {
        setChallengeId(challengeId, null)
        setCode(code, "")
        setError(errorMessage, null)
        setAutoTried(autoTried, "")
    } else {
        onBack()
    }
}

private fun requestOtp(
    scope: CoroutineScope,
    phone: String,
    errorMessage: MutableState<String?>,
    repository: LansavanRepository,
    loading: MutableState<Boolean>,
    challengeId: MutableState<String?>,
    code: MutableState<String>,
    autoTried: MutableState<String>
) {
    val e164 = e164(phone)
    // An unparsable phone is reported before any coroutine starts, so loading is never toggled.
    if (e164 == null) {
        setError(errorMessage, Copy.Auth.invalidPhone)
        return
    }
    scope.launch {
        setLoading(loading, true)
        // The previous error is cleared before the call, so only this attempt's failure is shown.
        setError(errorMessage, null)
        try {
            val id = repository.requestOtp(e164)
            // A new challenge starts with an empty code and autoTried reset, so nothing typed for
            // the previous challenge carries over.
            setChallengeId(challengeId, id)
            setCode(code, "")
            setAutoTried(autoTried, "")
        } catch (t: Throwable) {
            setError(errorMessage, userMessage(t))
        } finally {
            // Loading is cleared in finally, so it is reset after both success and failure.
            setLoading(loading, false)
        }
    }
}

private fun verifyOtp(
    scope: CoroutineScope,
    code: MutableState<String>,
    challengeId: MutableState<String?>,
    errorMessage: MutableState<String?>,
    repository: LansavanRepository,
    loading: MutableState<Boolean>,
    digits: String = readCode(code)
) {
    // Without an open challenge there is nothing to verify, so this returns without setting an
    // error.
    val id = readChallengeId(challengeId) ?: return
    // Normalise Persian/Arabic digits and drop anything that is not a digit
    val sanitized = digits.toEnglishDigits().filter { it.isDigit() }
    // Only a minimum is enforced: fewer than six digits is rejected, longer input is sent as is.
    // For example, "123 456" becomes "123456" and passes.
    if (sanitized.length < 6) {
        setError(errorMessage, Copy.Auth.invalidCode)
        return
    }
    scope.launch {
        setLoading(loading, true)
        setError(errorMessage, null)
        try {
            repository.verifyOtp(id, sanitized)
        } catch (t: Throwable) {
            setError(errorMessage, userMessage(t))
        } finally {
            setLoading(loading, false)
        }
    }
}

private fun loginWithPassword(
    scope: CoroutineScope,
    phone: String,
    errorMessage: MutableState<String?>,
    repository: LansavanRepository,
    loading: MutableState<Boolean>,
    password: MutableState<String>
) {
    val e164 = e164(phone)
    if (e164 == null) {
        setError(errorMessage, Copy.Auth.invalidPhone)
        return
    }
    scope.launch {
        setLoading(loading, true)
        setError(errorMessage, null)
        try {
            repository.loginPassword(e164, readPassword(password))
        } catch (t: Throwable) {
            setError(errorMessage, userMessage(t))
        } finally {
            setLoading(loading, false)
        }
    }
}

private fun primaryAction(
    loginMethod: MutableState<String>,
    scope: CoroutineScope,
    phone: String,
    errorMessage: MutableState<String?>,
    repository: LansavanRepository,
    loading: MutableState<Boolean>,
    password: MutableState<String>,
    challengeId: MutableState<String?>,
    code: MutableState<String>,
    autoTried: MutableState<String>
) {
    // Dispatch order matters: password sign-in wins regardless of any open challenge; otherwise a
    // missing challenge id means a code must be requested first, and only then is the entered code
    // verified.
    if (readLoginMethod(loginMethod) == LoginMethodPassword) {
        loginWithPassword(scope, phone, errorMessage, repository, loading, password)
    } else if (readChallengeId(challengeId) == null) {
        requestOtp(scope, phone, errorMessage, repository, loading, challengeId, code, autoTried)
    } else {
        verifyOtp(scope, code, challengeId, errorMessage, repository, loading)
    }
}
