package ir.lansavan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.lansavan.app.toPersianDigits

// Composables that draw the login step indicator row and a single numbered
// step dot with its label.
@Composable
private fun LoginSteps(codeSent: Boolean) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Exactly one of done and current is true, so step 1's circle is always accented; codeSent
        // only changes which flag does it, and with it the label colour.
        StepDot(1, done = !codeSent, current = codeSent, label = Copy.Auth.stepPhone)
        Box(Modifier.width(22.dp).height(1.dp).background(LansavanColors.border))
        // Step 2 is never current, so it lights up only once codeSent is true.
        StepDot(2, done = codeSent, current = false, label = Copy.Auth.stepCode)
    }
}

@Composable
private fun StepDot(step: Int, done: Boolean, current: Boolean, label: String) {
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
        // The label follows done alone, so a step that is only current gets an accented circle but
        // a muted label.
        Text(label, color = if (done) LansavanColors.fg else LansavanColors.muted, fontSize = 12.sp)
    }
}
