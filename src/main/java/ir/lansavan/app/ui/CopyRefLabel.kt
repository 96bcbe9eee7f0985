/*
 * Renders one 12sp Text in the accent color, reading Copy.Deals.copyRef, then " · ", then the
 * value given at construction.
 */
package ir.lansavan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class CopyRefLabel(
    private val value: String,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        Text(
            Copy.Deals.copyRef + " · " + value,
            color = LansavanColors.accent,
            fontSize = 12.sp,
        )
    }
}
