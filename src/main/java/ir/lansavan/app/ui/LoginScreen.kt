/*
 * Renders the sign-in screen and runs its two-stage flow: the user enters a mobile number, then
 * either signs in with a password or requests a one-time code and types it in a second step.
 * LoginScreen keeps all of its state in remembered Compose variables. Its local functions call the
 * repository in coroutines from rememberCoroutineScope, and their results set challengeId, which
 * together with mode "otp" decides whether PhoneStep or CodeStep is shown. Three LaunchedEffects
 * load platform capabilities, run the resend countdown and submit a complete code automatically.
 * The private composables below draw the step indicator, the phone field with its grouping
 * transformation and the six-box code entry, and they report edits back through callbacks.
 */
package ir.lansavan.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.PlatformCapabilities
import ir.lansavan.app.normalizeIranMobile
import ir.lansavan.app.toPersianDigits
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.ranges.coerceIn
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection
import ir.lansavan.app.formatIranMobileDisplay
import ir.lansavan.app.groupIranMobileNational
import ir.lansavan.app.toEnglishDigits
import ir.lansavan.app.userMessage
import kotlinx.coroutines.CoroutineScope

/**
 * Needs only the repository and a close callback. onBack is reached only through goBack, so a
 * successful sign-in does not close the screen from here by itself.
 */
@Composable
fun LoginScreen(repo: LansavanRepository, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // mode is "otp" or "password". primaryAction, the button label and the enabled check treat any
    // value other than "password" as the code flow.
    var mode by remember { mutableStateOf("otp") }
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    // Holds the id returned by repo.requestOtp. A non-null value means a code has been sent and,
    // in otp mode, the code step is showing. Clearing it is how both goBack and a successful
    // verify return to the phone step.
    var challengeId by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The value 120 only matters before the first challenge. The countdown effect overwrites it
    // with otpTtl each time a challenge begins.
    var secondsLeft by remember { mutableIntStateOf(120) }
    // Holds the last code submitted automatically. The auto-verify effect uses it so it does not
    // send the same six digits again after a failure, or when loading flips back to false.
    var autoTried by remember { mutableStateOf("") }
    // The capabilities effect replaces this once. Until then, or if loading fails, the
    // PlatformCapabilities defaults apply.
    var caps by remember { mutableStateOf(PlatformCapabilities()) }
    // Clamps the server TTL to the range 30 s to 15 min. For example, 10 becomes 30, 3600 becomes
    // 900 and 120 stays 120.
    val otpTtl = caps.otpTtlSeconds.coerceIn(30, 15 * 60)
    val allowOtpLogin = caps.allowOtpLogin
    val allowPasswordLogin = caps.allowPasswordLogin
    // The code step needs both a pending challenge and otp mode. This flag drives the slide
    // animation, the step dots, the resend row and back handling.
    val otpStep = challengeId != null && mode == "otp"
    // Null whenever normalizeIranMobile rejects the typed text. Every network call below returns
    // early on null, and on the phone step the main button stays disabled.
    val normalizedPhone = normalizeIranMobile(phone)
    val glow = rememberInfiniteTransition(label = "login-glow")
    // One alpha pulse is shared by both background blobs. It rises from 0.32 to 0.72 over 2400 ms,
    // falls back, and repeats forever.
    val glowPulse by glow.animateFloat(
        0.32f,
        0.72f,
        infiniteRepeatable(tween(2400), RepeatMode.Reverse),
        label = "glow",
    )

    // Leaves the code step first; only closes the screen from the phone step.
    fun goBack() {
        if (otpStep) {
            // autoTried is reset too, so a later challenge can auto-submit the same digits again.
            // The phone and password are kept, so the user returns to a filled-in form.
            challengeId = null
            code = ""
            error = null
            autoTried = ""
        } else {
            onBack()
        }
    }

    // Checks the input before any network call and returns silently when no challenge is pending.
    // An invalid code sets only the error, and the typed code is left in place.
    fun verifyOtp(value: String) {
        val challenge = challengeId ?: return
        val trimmed = value.trim()
        // After trimming, the code must be exactly six characters and all digits. For example,
        // "12345" fails on length, "12a456" fails the digit check, and " 123456 " passes as
        // "123456".
        if (trimmed.length != 6 || !trimmed.all { it.isDigit() }) {
            error = Copy.Auth.invalidCode
            return
        }
        // While the call runs, loading disables the code boxes and drives the button's loading
        // state. It is reset after runCatching whatever the outcome.
        scope.launch {
            loading = true
            error = null
            runCatching { repo.verifyOtp(challenge, trimmed) }
                .onFailure {
                    error = it.userMessage()
                    // A failure empties the six boxes for a fresh attempt. autoTried still holds
                    // the failed value, so retyping the same digits needs a press of the button.
                    code = ""
                }
                .onSuccess {
                    // Clearing the challenge makes otpStep false, which animates back to the phone
                    // step.
                    challengeId = null
                    code = ""
                }
            loading = false
        }
    }

    // Returns silently when the phone is invalid. On success it stores the new challenge id, which
    // shows the code step and restarts the countdown, and it clears any old code and autoTried.
    // The resend button calls this too.
    fun requestOtp() {
        val phoneNumber = normalizedPhone ?: return
        scope.launch {
            loading = true
            error = null
            runCatching { repo.requestOtp(phoneNumber) }
                .onFailure { error = it.userMessage() }
                .onSuccess {
                    challengeId = it
                    code = ""
                    autoTried = ""
                }
            loading = false
        }
    }

    // Handles the main button. Password mode signs in directly. Otherwise it sends a code when
    // none is pending and verifies the typed code when one is.
    fun primaryAction() {
        when (mode) {
            "password" -> {
                val phoneNumber = normalizedPhone ?: return
                scope.launch {
                    loading = true
                    error = null
                    // Only a failure changes the screen here, by showing the error. Nothing is
                    // cleared on success.
                    runCatching { repo.loginPassword(phoneNumber, password) }
                        .onFailure { error = it.userMessage() }
                    loading = false
                }
            }
            else -> {
                if (challengeId == null) {
                    requestOtp()
                } else {
                    // A manual press clears autoTried first, so digits that already failed through
                    // auto-submit can be sent again.
                    autoTried = ""
                    verifyOtp(code)
                }
            }
        }
    }

    // System back also goes through goBack, so it leaves the code step before it leaves the
    // screen.
    BackHandler(onBack = { goBack() })

    // Runs once when the screen enters composition. Mode switches to the other method only when
    // the current one is disabled and the other one is enabled. If both are disabled, mode is kept
    // and the main button stays disabled.
    LaunchedEffect(Unit) {
        try {
            caps = repo.platformCapabilities()
            if (mode == "otp" && !caps.allowOtpLogin && caps.allowPasswordLogin) {
                mode = "password"
            }
            if (mode == "password" && !caps.allowPasswordLogin && caps.allowOtpLogin) {
                mode = "otp"
            }
        } catch (e: Throwable) {
            // Capabilities stay at their defaults when they cannot be loaded.
        }
    }

    // Restarts whenever a new challenge id arrives (first send or resend) or the clamped TTL
    // changes, and resets secondsLeft to otpTtl each time. Leaving the code step cancels the loop.
    // With otpTtl 120, resend unlocks after 120 one-second ticks.
    LaunchedEffect(challengeId, otpTtl) {
        if (challengeId == null) return@LaunchedEffect
        secondsLeft = otpTtl
        while (secondsLeft > 0) {
            delay(1000)
            secondsLeft -= 1
        }
    }

    // Auto-submits a complete code. For example, typing 123456 stores it in autoTried and verifies
    // it. If that fails the code is cleared, and typing 123456 again is skipped here because
    // autoTried still matches. The rerun caused by loading returning to false is skipped by the
    // same check.
    LaunchedEffect(code, challengeId, loading) {
        if (!otpStep || loading || code.length != 6 || autoTried == code) return@LaunchedEffect
        autoTried = code
        verifyOtp(code)
    }

    // The inset and imePadding modifiers keep the bottom button column above the system bars and
    // the keyboard.
    Box(
        Modifier
            .fillMaxSize()
            .background(LansavanColors.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Two decorative radial blobs sit behind the content. The first is at the start. The
        // second is at the top end and pulses at 70% of glowPulse, about 0.22 to 0.50.
        Box(
            Modifier
                .size(280.dp)
                .offset(x = (-70).dp, y = 20.dp)
                .alpha(glowPulse)
                .background(
                    Brush.radialGradient(listOf(LansavanColors.accent.copy(alpha = 0.38f), LansavanColors.bg)),
                    CircleShape,
                ),
        )
        Box(
            Modifier
                .size(220.dp)
                .align(Alignment.TopEnd)
                .offset(x = 48.dp, y = 120.dp)
                .alpha(glowPulse * 0.7f)
                .background(
                    Brush.radialGradient(listOf(LansavanColors.live.copy(alpha = 0.22f), LansavanColors.bg)),
                    CircleShape,
                ),
        )

        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = { goBack() }) {
                    Text(Copy.back)
                }
                Spacer(Modifier.weight(1f))
            }

            // Only this middle column scrolls and takes the remaining height, so the back row and
            // the button column stay fixed.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    LansavanMark(Modifier.size(36.dp))
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text(Copy.name, color = LansavanColors.fg, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                        Kicker("Lansavan")
                    }
                }

                Spacer(Modifier.height(18.dp))
                LoginSteps(otpStep)
                Spacer(Modifier.height(18.dp))

                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(28.dp))
                        .background(LansavanColors.surface.copy(alpha = 0.92f))
                        .border(1.dp, LansavanColors.border, RoundedCornerShape(28.dp))
                        .padding(20.dp),
                ) {
                    // The slide direction follows the target state. Entering the code step, the
                    // new content comes in from a quarter width on the negative x side while the
                    // old content leaves a fifth width toward positive x. Going back mirrors both.
                    // With a 400 px width that is -100 px in and +80 px out. Entering takes 420 ms
                    // and leaving takes 280 ms.
                    AnimatedContent(
                        targetState = otpStep,
                        transitionSpec = {
                            if (targetState) {
                                (slideInHorizontally(animationSpec = tween(420)) { -it / 4 } + fadeIn(animationSpec = tween(420))) togetherWith
                                    (slideOutHorizontally(animationSpec = tween(280)) { it / 5 } + fadeOut(animationSpec = tween(280)))
                            } else {
                                (slideInHorizontally(animationSpec = tween(420)) { it / 4 } + fadeIn(animationSpec = tween(420))) togetherWith
                                    (slideOutHorizontally(animationSpec = tween(280)) { -it / 5 } + fadeOut(animationSpec = tween(280)))
                            }
                        },
                        label = "login-step",
                    ) { step ->
                        Column(Modifier.fillMaxWidth()) {
                            if (step) {
                                // Shows the normalized number when there is one, otherwise the raw
                                // text.
                                CodeStep(
                                    phone = normalizedPhone ?: phone,
                                    code = code,
                                    current = secondsLeft,
                                    total = otpTtl,
                                    loading = loading,
                                    onCodeChange = { value -> code = value.filter { it.isDigit() }.take(6) },
                                )
                            } else {
                                // Every edit goes straight back into LoginScreen state. PhoneStep
                                // itself holds no state.
                                PhoneStep(
                                    mode = mode,
                                    phone = phone,
                                    password = password,
                                    showPassword = showPassword,
                                    phoneValid = normalizedPhone != null,
                                    otpAllowed = allowOtpLogin,
                                    passwordAllowed = allowPasswordLogin,
                                    signupOpen = caps.signupOpen,
                                    onModeChange = { mode = it },
                                    onPhoneChange = { phone = it },
                                    onPasswordChange = { password = it },
                                    onToggleVisibility = { showPassword = !showPassword },
                                )
                            }
                        }
                    }
                }
                ErrorText(error)
                Spacer(Modifier.height(16.dp))
            }

            Column(
                Modifier
                    .padding(horizontal = 20.dp, vertical = 12.dp),
            ) {
                // The label is chosen in the same order as primaryAction: password mode first,
                // then a missing challenge, then verify.
                GoldButton(
                    text = when {
                        mode == "password" -> Copy.Auth.login
                        challengeId == null -> Copy.Auth.sendCode
                        else -> Copy.Auth.verify
                    },
                    enabled = (allowOtpLogin || allowPasswordLogin) && if (mode == "password") {
                        allowPasswordLogin && normalizedPhone != null && password.isNotBlank()
                    } else {
                        challengeId != null || (allowOtpLogin && normalizedPhone != null)
                    },
                    loading = loading,
                    onClick = { primaryAction() },
                )

                if (otpStep) {
                    // While counting down, the seconds are converted to Persian digits and
                    // formatted into resendIn. At zero the plain resend label is used.
                    val resendLabel = if (secondsLeft > 0) {
                        Copy.Auth.resendIn.format(secondsLeft.toString().toPersianDigits())
                    } else {
                        Copy.Auth.resend
                    }
                    TextButton(
                        onClick = {
                            if (secondsLeft <= 0 && !loading) {
                                requestOtp()
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = secondsLeft <= 0 && !loading,
                    ) {
                        Text(resendLabel, color = if (secondsLeft <= 0) LansavanColors.accent else LansavanColors.muted)
                    }
                    // Does the same as back: it clears the challenge and returns to the phone step
                    // with the number still filled in.
                    TextButton(
                        onClick = { goBack() },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(Copy.Auth.changePhone)
                    }
                }
            }
        }
    }
}

// LoginScreen helpers: back navigation, requesting and verifying the one-time code,
// password sign-in, and the state readers and writers they use.

internal fun setCode(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Writing null here is how the helpers below leave the code step.
 */
internal fun setChallengeId(state: MutableState<String?>, s: String?) {
    state.value = s
}

internal fun setError(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun setAutoTried(state: MutableState<String>, s: String) {
    state.value = s
}

/** The phone in E.164 form (+989xxxxxxxxx), or null when it is not an Iranian mobile. */
internal fun e164(s: String): String? = normalizeIranMobile(s)

/**
 * primaryAction compares the stored login method with this value. Any other value takes the code
 * flow.
 */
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

/**
 * Reads intValue directly, so the count is not boxed.
 */
internal fun readResendSeconds(state: MutableIntState): Int = state.intValue

private fun readAutoTried(state: MutableState<String>): String = state.value

internal fun readCapabilities(state: MutableState<PlatformCapabilities>): PlatformCapabilities = state.value

/**
 * reset chooses between clearing the four pieces of code-step state and calling onBack. The caller
 * decides which applies.
 */
private fun goBack(
    reset: Boolean,
    onBack: () -> Unit,
    challengeId: MutableState<String?>,
    code: MutableState<String>,
    errorMessage: MutableState<String?>,
    autoTried: MutableState<String>
) {
    if (reset) {
        setChallengeId(challengeId, null)
        setCode(code, "")
        setError(errorMessage, null)
        setAutoTried(autoTried, "")
    } else {
        onBack()
    }
}

/**
 * An invalid number is reported through errorMessage before any network call. On success it stores
 * the challenge id and clears the code and autoTried. The finally block resets loading whether the
 * call returned or threw.
 */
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
    if (e164 == null) {
        setError(errorMessage, Copy.Auth.invalidPhone)
        return
    }
    scope.launch {
        setLoading(loading, true)
        setError(errorMessage, null)
        try {
            val id = repository.requestOtp(e164)
            setChallengeId(challengeId, id)
            setCode(code, "")
            setAutoTried(autoTried, "")
        } catch (t: Throwable) {
            setError(errorMessage, userMessage(t))
        } finally {
            setLoading(loading, false)
        }
    }
}

/**
 * digits defaults to the current code state, so primaryAction can call this without passing a
 * value. Without a challenge id it returns silently.
 */
private fun verifyOtp(
    scope: CoroutineScope,
    code: MutableState<String>,
    challengeId: MutableState<String?>,
    errorMessage: MutableState<String?>,
    repository: LansavanRepository,
    loading: MutableState<Boolean>,
    digits: String = readCode(code)
) {
    val id = readChallengeId(challengeId) ?: return
    // Normalise Persian/Arabic digits and drop anything that is not a digit
    val sanitized = digits.toEnglishDigits().filter { it.isDigit() }
    // Only a result shorter than six digits is rejected here. For example, "12-34 56" becomes
    // "123456" and is sent.
    if (sanitized.length < 6) {
        setError(errorMessage, Copy.Auth.invalidCode)
        return
    }
    scope.launch {
        setLoading(loading, true)
        setError(errorMessage, null)
        try {
            // On this path only errors are recorded. A successful call leaves the challenge and
            // code states as they were.
            repository.verifyOtp(id, sanitized)
        } catch (t: Throwable) {
            setError(errorMessage, userMessage(t))
        } finally {
            setLoading(loading, false)
        }
    }
}

/**
 * Validates the number the same way as requestOtp, then reads the password state at call time and
 * signs in. Loading is reset in finally.
 */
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

/**
 * Checks in this order: password method, then a missing challenge (send a code), and otherwise
 * verifies the current code state.
 */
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
    if (readLoginMethod(loginMethod) == LoginMethodPassword) {
        loginWithPassword(scope, phone, errorMessage, repository, loading, password)
    } else if (readChallengeId(challengeId) == null) {
        requestOtp(scope, phone, errorMessage, repository, loading, challengeId, code, autoTried)
    } else {
        verifyOtp(scope, code, challengeId, errorMessage, repository, loading)
    }
}

// Composables that draw the login step indicator row and a single numbered
// step dot with its label.
@Composable
private fun LoginSteps(codeSent: Boolean) {
    // Step one is current until a code is sent and done afterwards. Step two is never current and
    // becomes active, along with step one, once codeSent is true.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        StepDot(1, done = codeSent, current = !codeSent, label = Copy.Auth.stepPhone)
        Box(Modifier.width(22.dp).height(1.dp).background(LansavanColors.border))
        StepDot(2, done = codeSent, current = false, label = Copy.Auth.stepCode)
    }
}

@Composable
private fun StepDot(step: Int, done: Boolean, current: Boolean, label: String) {
    // The circle fills when the step is done or current, but the label brightens only when done.
    // So the current first step shows a filled dot with a muted label.
    val active = done || current
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(
            Modifier
                .size(24.dp)
                .clip(CircleShape)
                .background(if (active) LansavanColors.accent else LansavanColors.surface2),
            contentAlignment = Alignment.Center,
        ) { Text(step.toString().toPersianDigits(), color = if (active) LansavanColors.accentFg else LansavanColors.muted, fontSize = 11.sp) }
        Text(label, color = if (done) LansavanColors.fg else LansavanColors.muted, fontSize = 12.sp)
    }
}

// Phone step of the login: the title, the mode switch between one-time code
// and password, the phone input and the optional password field.
@Composable
private fun PhoneStep(
    mode: String,
    phone: String,
    password: String,
    showPassword: Boolean,
    phoneValid: Boolean,
    otpAllowed: Boolean,
    passwordAllowed: Boolean,
    signupOpen: Boolean,
    onModeChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onToggleVisibility: () -> Unit,
) {
    Column(
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            Copy.Auth.loginTitle,
            fontSize = 24.sp,
            fontWeight = FontWeight.SemiBold,
            color = LansavanColors.fg
        )
        // Subtitle priority: no available method comes first, then closed signup, then the
        // password hint, and otherwise the default subtitle.
        Text(
            when {
                !otpAllowed && !passwordAllowed -> Copy.Auth.loginUnavailable
                !signupOpen -> Copy.Auth.signupClosed
                mode == "password" -> Copy.Auth.passwordSubtitle
                else -> Copy.Auth.loginSubtitle
            },
            modifier = Modifier.padding(top = 8.dp),
            color = LansavanColors.muted,
            fontSize = 13.sp,
            lineHeight = 22.sp
        )

        Spacer(modifier = Modifier.height(16.dp))
        // The mode switch appears only when both methods are allowed. Otherwise mode is left to
        // the capabilities effect in LoginScreen.
        if (otpAllowed && passwordAllowed) {
            Row(
                Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(LansavanColors.surface2)
                    .padding(4.dp)
                    .fillMaxWidth()
            ) {
                ModeChip(
                    Copy.Auth.otpLogin,
                    mode == "otp",
                    Modifier.weight(1f)
                ) { onModeChange("otp") }
                ModeChip(
                    Copy.Auth.passwordLogin,
                    mode == "password",
                    Modifier
                        .weight(1f)
                ) { onModeChange("password") }
            }
            Spacer(modifier = Modifier.height(16.dp))
        }
        Text(Copy.Auth.phone, fontSize = 12.sp, color = LansavanColors.muted)
        Spacer(modifier = Modifier.height(8.dp))

        // Forces left-to-right so the prefix stays before the number and the digits read in order
        // inside a right-to-left layout.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            // The border turns to the live tint once the number is valid.
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .border(
                        1.dp,
                        if (phoneValid) LansavanColors.live.copy(alpha = 0.55f) else LansavanColors.border,
                        RoundedCornerShape(16.dp)
                    )
                    .background(LansavanColors.surface2),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    Modifier.padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    LtrText("+98", color = LansavanColors.fg, fontSize = 15.sp)
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(Copy.Auth.countryIran, fontSize = 11.sp, color = LansavanColors.muted)
                }
                Box(Modifier.width(1.dp).height(28.dp).background(LansavanColors.border))
                // phone stores exactly what the user typed. Grouping is only visual through
                // iranMobileVisualTransformation, which is why LoginScreen normalizes the value
                // separately.
                BasicTextField(
                    value = phone,
                    onValueChange = onPhoneChange,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 12.dp),
                    singleLine = true,
                    textStyle = TextStyle(color = LansavanColors.fg, fontSize = 17.sp, textAlign = TextAlign.Start, textDirection = TextDirection.Ltr),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    visualTransformation = iranMobileVisualTransformation(),
                    cursorBrush = SolidColor(LansavanColors.accent),
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.CenterStart) {
                            // The placeholder is drawn under the inner field and only while the
                            // text is empty.
                            if (phone.isEmpty()) Text(Copy.Auth.phonePlaceholder, color = LansavanColors.muted)
                            inner()
                        }
                    }
                )
            }
        }

        // The password field shows only in password mode. Toggling visibility swaps the
        // transformation and leaves the value unchanged.
        if (mode == "password") {
            Spacer(modifier = Modifier.height(12.dp))
            LansavanField(
                value = password,
                onValueChange = onPasswordChange,
                hint = Copy.Auth.password,
                keyboardType = KeyboardType.Password,
                visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
            )
            TextButton(onClick = onToggleVisibility) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val icon = if (showPassword) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility
                    val description = if (showPassword) Copy.Auth.hidePassword else Copy.Auth.showPassword
                    Icon(icon, description, Modifier.size(18.dp), tint = LansavanColors.accent)
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(if (showPassword) Copy.Auth.hidePassword else Copy.Auth.showPassword, color = LansavanColors.accent)
                }
            }
        }
    }
}

@Composable
private fun ModeChip(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Clip comes before background and clickable, so the fill and the touch ripple follow the
    // pill. Padding comes after clickable, so the padded area still takes taps.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (selected) LansavanColors.accent else LansavanColors.surface2)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) LansavanColors.accentFg else LansavanColors.muted,
            fontSize = 12.sp,
        )
    }
}

/**
 * Shows the countdown as current out of total and hands code entry to OtpBoxes, which is disabled
 * while loading.
 */
@Composable
fun CodeStep(
    phone: String,
    code: String,
    current: Int,
    total: Int,
    loading: Boolean,
    onCodeChange: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The phone number sits in a tinted left-to-right pill between the prefix and suffix lines.
        Text(
            Copy.Auth.signedInPrefix,
            color = LansavanColors.muted,
            fontSize = 15.sp,
            lineHeight = 24.sp,
        )
        Spacer(Modifier.height(8.dp))
        Box(
            Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(LansavanColors.accent.copy(alpha = 0.14f))
                .padding(horizontal = 12.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // formatIranMobileDisplay gets the normalized number whenever LoginScreen has one.
            LtrText(formatIranMobileDisplay(phone), LansavanColors.accent, 16.sp)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            Copy.Auth.signedInSuffix,
            color = LansavanColors.muted,
            fontSize = 15.sp,
        )
        Text(
            Copy.Auth.enterSentCode,
            modifier = Modifier.padding(top = 8.dp),
            color = LansavanColors.fg, fontSize = 16.sp, fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(14.dp))
        // This is the fraction of time left. total is held at 1 or more so it never divides by
        // zero. With 90 of 120 seconds left the bar is 0.75 full, and it empties as the countdown
        // runs.
        val progress = remember(current, total) { current.toFloat() / total.coerceAtLeast(1) }
        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(99.dp)),
            color = LansavanColors.accent,
            trackColor = LansavanColors.border,
        )
        Spacer(Modifier.height(16.dp))
        OtpBoxes(code, !loading, onCodeChange)
        Text(
            Copy.Auth.smsHint + " " + Copy.Auth.codeTtl + " " + Copy.Auth.smsSpam,
            modifier = Modifier.padding(top = 12.dp),
            color = LansavanColors.muted, fontSize = 12.sp, lineHeight = 20.sp,
        )
    }
}

// One hidden text field drawn as a row of digit boxes; it grabs focus on first composition.
@Composable
private fun OtpBoxes(value: String, enabled: Boolean, onChange: (String) -> Unit) {
    // Focus is requested once, on first composition, so the code field is the input target as soon
    // as the step appears.
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { focus.requestFocus() }
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // enabled is false while loading, which blocks edits during verification.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            enabled = enabled,
            textStyle = TextStyle(color = LansavanColors.fg, textDirection = TextDirection.Ltr),
            cursorBrush = SolidColor(LansavanColors.accent),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.fillMaxWidth().focusRequester(focus),
            decorationBox = { _ ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The decoration ignores the inner field, so the real text is never drawn.
                    // Each box renders its own character from value, and a missing index shows
                    // empty.
                    repeat(6) { index ->
                        val digit = value.getOrNull(index)?.toString().orEmpty()
                        // Highlights the next empty box and holds on the last box when all six are
                        // filled. A length of 3 highlights index 3, and a length of 6 highlights
                        // index 5.
                        val focused = index == value.length.coerceAtMost(5)
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .border(1.dp, if (focused) LansavanColors.accent else LansavanColors.border, UiTokens.radiusMd)
                                .background(LansavanColors.surface, UiTokens.radiusMd)
                                .padding(vertical = 13.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                digit,
                                fontFamily = SansFamily,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Medium,
                                color = LansavanColors.fg,
                            )
                        }
                    }
                }
            },
        )
    }
}

// Shows the typed digits grouped as an Iranian mobile number, optionally in Persian digits.
private fun iranMobileVisualTransformation(): VisualTransformation {
    // The display is rebuilt from digits only, so any spaces or symbols the user typed disappear
    // from what is shown.
    return VisualTransformation { text ->
        val rawDigits = text.text.filter { it.isDigit() }
        val grouped = groupIranMobileNational(rawDigits)
        val shown = if (LansavanUi.usePersianDigits) toPersianDigits(grouped) else grouped
        // Along with the first digit of the shown text, this decides whether one leading zero must
        // be skipped when mapping offsets.
        val sourceHasZero = rawDigits.startsWith("0")
        val mapping = object : OffsetMapping {
            // a leading zero in the input may be left out of the grouped form
            private val dropped =
                if (sourceHasZero && shown.firstOrNull { it.isDigit() }?.digitToIntOrNull() != 0) 1 else 0

            override fun originalToTransformed(offset: Int): Int {
                // Offsets are counted as raw digits. The mapping skips the dropped zero, then
                // walks shown to the position just after the target-th digit. For example, raw
                // "0912345" shown as "912 345" with dropped 1: offset 5 gives target 4 and returns
                // index 5, just after the 3 that follows the space.
                val target = (offset.coerceIn(0, rawDigits.length) - dropped).coerceAtLeast(0)
                // Offset 0, and offset 1 over a dropped zero, both map to the start.
                if (target == 0) return 0
                var seen = 0
                shown.forEachIndexed { i, c ->
                    if (c.isDigit()) {
                        seen++
                        if (seen == target) return i + 1
                    }
                }
                // A target past the last shown digit puts the cursor at the end.
                return shown.length
            }

            override fun transformedToOriginal(offset: Int): Int {
                // Counts the digits before the offset and adds back the dropped zero, capped at
                // the raw length. In the same example, offset 5 covers "912 3", which is four
                // digits, so it returns 5.
                val end = offset.coerceIn(0, shown.length)
                val digits = shown.substring(0, end).count { it.isDigit() }
                return (digits + dropped).coerceAtMost(rawDigits.length)
            }
        }
        // Only the displayed text changes. The field's value keeps the raw input.
        TransformedText(AnnotatedString(shown), mapping)
    }
}
