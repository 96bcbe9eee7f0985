/*
 * Builds a lazy-list item with the volume section title above a wrapping row of period pills. The
 * selected period is held in the MutableState passed in and handed to PeriodPillsRow, so the
 * caller and the pills share one value. Pills wrap onto new lines, with 8 dp gaps both across and
 * down.
 */
package ir.lansavan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * FlowRow belongs to the experimental layout API, so this opt-in is needed.
 */
@OptIn(ExperimentalLayoutApi::class)
internal fun MarketStatusPeriodFlowContent(
    period: MutableState<String>,
): @Composable LazyItemScope.() -> Unit = {
    SectionTitle(Copy.Intel.volume)
    FlowRow(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // PeriodPillsRow returns a lambda, and invoking it with this runs it in the FlowRow's
        // scope so the pills are laid out inside this row.
        PeriodPillsRow(period)(this)
    }
}
