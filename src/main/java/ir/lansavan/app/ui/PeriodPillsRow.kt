package ir.lansavan.app.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Pills that pick the volume period of the market status: day, week or month. */
@OptIn(ExperimentalLayoutApi::class)
internal class PeriodPillsRow(
    private val period: MutableState<String>,
) : @Composable
                        ((FlowRowScope) -> Unit) {
    @Composable
    override fun invoke(
        rowScope: FlowRowScope,
    ) {
        run {
            val label = Copy.Intel.volumeDay
            // The pill shows selected only when marketPeriodOf returns exactly "day". The same
            // holds for "week" and "month" below.
            val selected = marketPeriodOf(period) == "day"
            // With no remember keys, the lambda from the first composition is kept. It stays bound
            // to the period of that time.
            val onClick = remember { { setMarketPeriod(period, "day") } }
            Pill(label, selected, onClick)
        }
        run {
            val label = Copy.Intel.volumeWeek
            val selected = marketPeriodOf(period) == "week"
            val onClick = remember { { setMarketPeriod(period, "week") } }
            Pill(label, selected, onClick)
        }
        run {
            val label = Copy.Intel.volumeMonth
            val selected = marketPeriodOf(period) == "month"
            val onClick = remember { { setMarketPeriod(period, "month") } }
            Pill(label, selected, onClick)
        }
    }
}
