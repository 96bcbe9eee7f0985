/*
 * Renders a danger-colored Text for a row. It reads Copy.Deals.reject when built with reject true
 * and Copy.Deals.cancel otherwise, so each instance always shows the same label.
 */
package ir.lansavan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class TransactionActionLabel(
    private val reject: Boolean,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        Text(
            if (reject) {
                Copy.Deals.reject
            } else {
                Copy.Deals.cancel
            },
            color = LansavanColors.danger,
        )
    }
}
