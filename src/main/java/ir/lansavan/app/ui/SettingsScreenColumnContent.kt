package ir.lansavan.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.PlatformCapabilities
import ir.lansavan.app.Session
import ir.lansavan.app.normalizeIranMobile
import ir.lansavan.app.formatIranMobileDisplay
import ir.lansavan.app.toEnglishDigits

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All flow state is held by the caller; this class only reads and writes it, so a redraw keeps the
 * current step.
 */
internal class SettingsScreenColumnContent(
    private val session: Session,
    private val scope: CoroutineScope,
    private val repo: LansavanRepository,
    private val phoneStep: MutableState<String>,
    private val caps: MutableState<PlatformCapabilities>,
    private val phoneBusy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val phoneChallenge: MutableState<String?>,
    private val phoneCode: MutableState<String>,
    private val phoneToken: MutableState<String?>,
    private val newPhone: MutableState<String>,
    private val saved: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // A missing name, ID or phone shows "—" instead of an empty line.
        IdentityLine(Copy.Settings.displayName, session.userName ?: "—")
        IdentityLine(Copy.Settings.nationalId, session.nationalId ?: "—", ltr = true)
        IdentityLine(Copy.Settings.primaryPhone, session.userPhone?.let { formatIranMobileDisplay(it) } ?: "—", ltr = true)
        Spacer(Modifier.height(10.dp))
        // Content depends on the current step of the phone-change flow
        when (phoneStep.value) {
            "newPhone" -> {
                LansavanField(newPhone.value, { newPhone.value = it }, Copy.Settings.newPhone, keyboardType = KeyboardType.Phone)
                Spacer(Modifier.height(8.dp))
                // Enabled only while normalizeIranMobile accepts the input; the click normalizes
                // again and sends that normalized number.
                GoldButton(Copy.Settings.verifyNewPhone, enabled = normalizeIranMobile(newPhone.value) != null, loading = phoneBusy.value, onClick = {
                    normalizeIranMobile(newPhone.value)?.let { target ->
                        scope.launch { sendPhoneChallenge(repo, target, phoneBusy, error, phoneToken, phoneChallenge, phoneCode, phoneStep) }
                    }
                })
            }
            "current" -> {
                Text(Copy.Settings.changePhoneHint, color = LansavanColors.muted, fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
                // Input is converted to English digits, stripped of non-digits and capped at six,
                // so Verify turns on only at exactly six digits.
                LansavanField(phoneCode.value, { phoneCode.value = it.toEnglishDigits().filter { c -> c.isDigit() }.take(6) }, Copy.Auth.codeTitle, keyboardType = KeyboardType.Number)
                Spacer(Modifier.height(8.dp))
                GoldButton(Copy.Auth.verify, enabled = phoneCode.value.length == 6, loading = phoneBusy.value, onClick = {
                    scope.launch { verifyPhoneCode(repo, phoneBusy, error, phoneChallenge, phoneCode, phoneToken, phoneStep) }
                })
            }
            "idle" -> {
                // When the capability is off, the idle step shows no control at all.
                if (caps.value.allowChangePhone) {
                    GhostButton(Copy.Settings.changePhone, onClick = {
                        scope.launch { startPhoneChange(repo, phoneBusy, error, phoneChallenge, phoneCode, phoneStep) }
                    })
                }
            }
            else -> {
                // Any step other than newPhone, current or idle lands here: the code is entered
                // the same way, but submitting runs confirmPhoneChange, which also receives
                // newPhone and saved.
                LansavanField(phoneCode.value, { phoneCode.value = it.toEnglishDigits().filter { c -> c.isDigit() }.take(6) }, Copy.Auth.codeTitle, keyboardType = KeyboardType.Number)
                Spacer(Modifier.height(8.dp))
                GoldButton(Copy.Auth.verify, enabled = phoneCode.value.length == 6, loading = phoneBusy.value, onClick = {
                    scope.launch { confirmPhoneChange(repo, phoneBusy, error, phoneToken, phoneChallenge, phoneCode, phoneStep, newPhone, saved) }
                })
            }
        }
    }
}
