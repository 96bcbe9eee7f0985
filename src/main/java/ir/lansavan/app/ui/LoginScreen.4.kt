package ir.lansavan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
        Text(
            when {
                // Branch order matters because the first match wins. With neither method allowed,
                // the unavailable text shows even if signup is closed, and the closed-signup text
                // hides the mode-specific subtitle.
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
        // The mode switch appears only when both methods are allowed. Otherwise no control here
        // can change mode, and the caller must supply a mode that fits the one allowed method.
        if (otpAllowed && passwordAllowed) {
            // A 999.dp corner radius is larger than half the row height, which rounds the ends
            // into a pill.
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

        // The phone row is forced left to right so the +98 prefix stays on the left of the digits
        // and the number reads in order, even when the surrounding layout is right to left.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            // The border switches to the live colour at 55% alpha once the phone is valid, which
            // is the only validity cue in this row.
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
                // The visual transformation changes only how the digits are displayed;
                // onPhoneChange still receives the raw typed text.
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
                            // The placeholder is drawn before the inner field, so the cursor sits
                            // on top of it. It disappears on the first character.
                            if (phone.isEmpty()) Text(Copy.Auth.phonePlaceholder, color = LansavanColors.muted)
                            inner()
                        }
                    }
                )
            }
        }

        // Mode is compared as a literal string. Any value other than "password" shows no password
        // field, and a value other than "otp" or "password" leaves both chips unselected.
        if (mode == "password") {
            Spacer(modifier = Modifier.height(12.dp))
            LansavanField(
                value = password,
                onValueChange = onPasswordChange,
                hint = Copy.Auth.password,
                keyboardType = KeyboardType.Password,
                visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
            )
            // The icon and label name the action, not the current state. While the password is
            // shown, the button offers to hide it.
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
