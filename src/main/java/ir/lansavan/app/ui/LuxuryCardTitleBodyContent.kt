/*
 * Builds column content that stacks a title over a body, with the body smaller, muted and set 6 dp
 * lower.
 */
package ir.lansavan.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Returns a ColumnScope lambda, so the caller's Column controls width and alignment, while both
 * texts keep fixed LansavanColors colors.
 */
internal fun LuxuryCardTitleBodyContent(
    title: String,
    body: String,
): @Composable ColumnScope.() -> Unit = {
    Text(
        text = title,
        color = LansavanColors.fg,
        fontSize = 15.sp
    )
    Text(
        text = body,
        color = LansavanColors.muted,
        fontSize = 13.sp,
        modifier = Modifier.padding(top = 6.dp)
    )
}
