package ir.lansavan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.lansavan.app.formatIranMobileDisplay

/**
 * Selection swaps both the fill and the label colour, so the two must stay paired.
 */
@Composable
private fun ModeChip(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Modifier order matters here. Clipping before the background rounds the fill, and clickable
    // before padding makes the padded area tappable too. A 999.dp radius is clamped to half the
    // height, which gives a full pill shape.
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
        // The divisor is clamped to at least 1, so a zero or negative total gives 0 progress
        // instead of dividing by zero. For example, current 2 of total 4 gives 0.5. The value is
        // recomputed only when current or total changes.
        val progress = remember(current, total) { current.toFloat() / total.coerceAtLeast(1) }
        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(99.dp)),
            color = LansavanColors.accent,
            trackColor = LansavanColors.border,
        )
        Spacer(Modifier.height(16.dp))
        OtpBoxes(code, !loading, onCodeChange)
        // The three notes are joined with single spaces into one paragraph.
        Text(
            Copy.Auth.smsHint + " " + Copy.Auth.codeTtl + " " + Copy.Auth.smsSpam,
            modifier = Modifier.padding(top = 12.dp),
            color = LansavanColors.muted, fontSize = 12.sp, lineHeight = 20.sp,
        )
    }
}
