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

@Composable
fun LoginScreen(repo: LansavanRepository, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var mode by remember { mutableStateOf("otp") }
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    var challengeId by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var secondsLeft by remember { mutableIntStateOf(120) }
    var autoTried by remember { mutableStateOf("") }
    var caps by remember { mutableStateOf(PlatformCapabilities()) }
    // Keeps the countdown between 30 seconds and 15 minutes. A reported 10 becomes 30, and 3600
    // becomes 900.
    val otpTtl = caps.otpTtlSeconds.coerceIn(30, 15 * 60)
    val allowOtpLogin = caps.allowOtpLogin
    val allowPasswordLogin = caps.allowPasswordLogin
    // The code step needs both a live challenge and OTP mode. A challenge alone does not show the
    // code field.
    val otpStep = challengeId != null && mode == "otp"
    val normalizedPhone = normalizeIranMobile(phone)
    val glow = rememberInfiniteTransition(label = "login-glow")
    val glowPulse by glow.animateFloat(
        0.32f,
        0.72f,
        infiniteRepeatable(tween(2400), RepeatMode.Reverse),
        label = "glow",
    )

    // Leaves the code step first; only closes the screen from the phone step.
    fun goBack() {
        // From the code step, back returns to the phone step and keeps the typed phone. The screen
        // is only closed from the phone step.
        if (otpStep) {
            challengeId = null
            code = ""
            error = null
            autoTried = ""
        } else {
            onBack()
        }
    }

    fun verifyOtp(value: String) {
        // Does nothing when no challenge is pending.
        val challenge = challengeId ?: return
        val trimmed = value.trim()
        // Rejects anything but exactly six digits after trimming. For example, "12345" or "12a456"
        // shows invalidCode and makes no network call.
        if (trimmed.length != 6 || !trimmed.all { it.isDigit() }) {
            error = Copy.Err.invalidCode
            return
        }
        scope.launch {
            loading = true
            error = null
            runCatching { repo.loginVerifyOtp(challenge, trimmed) }
                .onFailure {
                    error = it.message ?: Copy.Err.verifyFailed
                    // A rejected code is wiped so the field is empty for a new attempt, and a
                    // stale code never stays on screen beside the error.
                    code = ""
                }
                .onSuccess {
                    challengeId = null
                    code = ""
                }
            // Runs after either outcome, so the spinner always clears.
            loading = false
        }
    }

    fun requestOtp() {
        // An unparseable phone sends no request. The button is also disabled in that case.
        val phoneNumber = normalizedPhone ?: return
        scope.launch {
            loading = true
            error = null
            runCatching { repo.loginRequestOtp(phoneNumber) }
                .onFailure { error = it.message ?: Copy.Err.loginFailed }
                .onSuccess {
                    // A new challenge id restarts the countdown and resets the code and the
                    // auto-submit marker.
                    challengeId = it
                    code = ""
                    autoTried = ""
                }
            // Runs after either outcome, so the spinner always clears.
            loading = false
        }
    }

    fun primaryAction() {
        when (mode) {
            "password" -> {
                val phoneNumber = normalizedPhone ?: return
                scope.launch {
                    loading = true
                    error = null
                    runCatching { repo.loginPassword(phoneNumber, password) }
                        .onFailure { error = it.message ?: Copy.Err.loginFailed }
                    // Runs after either outcome, so the spinner always clears.
                    loading = false
                }
            }
            else -> {
                if (challengeId == null) {
                    requestOtp()
                } else {
                    // Clears the auto-submit marker so that, after this manual attempt, the same
                    // six digits can be auto-submitted again.
                    autoTried = ""
                    verifyOtp(code)
                }
            }
        }
    }

    BackHandler(onBack = { goBack() })

    // Keyed on Unit, so it runs once while the screen stays in composition. On failure the default
    // capabilities remain in effect.
    LaunchedEffect(Unit) {
        try {
            caps = repo.platformCapabilities()
            // Switches mode only when the current method is off and the other is on. If both are
            // off, the mode stays and the primary button is disabled by its allowOtpLogin ||
            // allowPasswordLogin check.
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

    // Restarts the countdown whenever a new challenge arrives or the TTL changes. Setting
    // challengeId to null cancels the loop and stops the count.
    LaunchedEffect(challengeId, otpTtl) {
        if (challengeId == null) return@LaunchedEffect
        secondsLeft = otpTtl
        while (secondsLeft > 0) {
            delay(1000)
            secondsLeft -= 1
        }
    }

    LaunchedEffect(code, challengeId, loading) {
        // Auto-submits once a sixth digit is typed. autoTried holds the last code sent this way,
        // so a failed code is not resent each time loading turns false. Retyping that same code
        // waits for the button, because autoTried still matches it.
        if (!otpStep || loading || code.length != 6 || autoTried == code) return@LaunchedEffect
        autoTried = code
        verifyOtp(code)
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(LansavanColors.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
        contentAlignment = Alignment.TopStart,
    ) {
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
                    Text(Copy.Auth.back)
                }
                Spacer(Modifier.weight(1f))
            }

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
                    // Entering the code step slides in from a quarter width to the left, and the
                    // phone step leaves a fifth of a width to the right. Going back mirrors both
                    // directions.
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
                                OutlinedTextField(
                                    value = code,
                                    onValueChange = { value -> code = value.filter { it.isDigit() }.take(6) },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !loading,
                                    singleLine = true,
                                )
                            } else {
                                OutlinedTextField(
                                    value = phone,
                                    onValueChange = { phone = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !loading,
                                    singleLine = true,
                                )
                                // The password field is hidden in password mode if capabilities
                                // later disallow it.
                                if (mode == "password" && allowPasswordLogin) {
                                    Spacer(Modifier.height(12.dp))
                                    OutlinedTextField(
                                        value = password,
                                        onValueChange = { password = it },
                                        modifier = Modifier.fillMaxWidth(),
                                        enabled = !loading,
                                        singleLine = true,
                                        visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                                    )
                                }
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
                GoldButton(
                    text = when {
                        mode == "password" -> Copy.Auth.login
                        challengeId == null -> Copy.Auth.sendCode
                        else -> Copy.Auth.verify
                    },
                    enabled = (allowOtpLogin || allowPasswordLogin) && if (mode == "password") {
                        allowPasswordLogin && normalizedPhone != null && password.isNotBlank()
                    } else {
                        // Once a challenge exists, the button stays enabled without a valid phone
                        // or code. verifyOtp then reports a bad code.
                        challengeId != null || (allowOtpLogin && normalizedPhone != null)
                    },
                    loading = loading,
                    onClick = { primaryAction() },
                )

                if (otpStep) {
                    val resendLabel = if (secondsLeft > 0) {
                        // Shows the remaining seconds in Persian digits inside the resendIn
                        // template.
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
                    TextButton(
                        onClick = { goBack() },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(Copy.Auth.changeNumber)
                    }
                }
            }
        }
    }
}
