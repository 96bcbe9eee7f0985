/*
 * A lazy-list item that shows PulseCardContent for the given pulse inside a LuxuryCard.
 */
package ir.lansavan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun PulseLuxuryCardItem(
    pulse: Double?,
): @Composable LazyItemScope.() -> Unit = {
    LuxuryCard(
        content = PulseCardContent(pulse)
    )
}
