/*
 * Builds card content for the pulse metric: a muted label, the change in large text, and a hint
 * beneath. A null pulse7 shows the no-change copy; otherwise formatPercentChange supplies the text
 * and the value's sign picks the color.
 */
package ir.lansavan.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.lansavan.app.formatPercentChange

internal fun PulseCardContent(
    pulse7: Double?,
): @Composable ColumnScope.() -> Unit = {
    Text(
        text = Copy.Intel.pulse,
        color = LansavanColors.muted,
        fontSize = 12.sp
    )
    val pulse = pulse7
    val pulseText = if (pulse != null) formatPercentChange(pulse) else Copy.Intel.noChange
    // No value: muted; non-negative change: live; negative change: danger
    val pulseColor = if (pulse == null) {
        LansavanColors.muted
    } else if (pulse >= 0.0) {
        // Zero and -0.0 both satisfy >= 0.0, so an unchanged value shows as live. NaN fails the
        // test and falls through to danger.
        LansavanColors.live
    } else {
        LansavanColors.danger
    }
    Text(
        text = pulseText,
        color = pulseColor,
        fontSize = 22.sp,
        modifier = Modifier.padding(top = 8.dp)
    )
    Text(
        text = Copy.Intel.pulseHint,
        color = LansavanColors.muted,
        fontSize = 12.sp,
        modifier = Modifier.padding(top = 6.dp)
    )
}
