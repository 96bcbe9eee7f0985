/*
 * Holds the intelligence screen's fixed list items as stored composable lambdas that take a
 * LazyItemScope receiver, so they can serve as lazy-list item content. Each renders a heading,
 * label or empty-state message from Copy, styled with LansavanColors. Three members reuse other
 * item values by reference instead of defining new content.
 */
package ir.lansavan.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Because these are vals on an object, each lambda is built once and the same instance is reused
 * on every composition.
 */
object IntelScreenLambdas {
    internal val opportunityIntro: @Composable LazyItemScope.() -> Unit = opportunityIntroItem

    /**
     * Title at 16sp over a smaller muted hint, whose 8dp bottom padding separates the pair from
     * the next item.
     */
    internal val snapshotHeader: @Composable LazyItemScope.() -> Unit = {
        Text(Copy.Intel.snapshot, color = LansavanColors.fg, fontSize = 16.sp)
        Text(Copy.Intel.snapshotHint, color = LansavanColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp, bottom = 8.dp))
    }

    internal val wholesaleAveragesTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(Copy.Intel.wholesaleAverages)
    }

    internal val risesTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(Copy.Intel.rises)
    }

    internal val gapTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(Copy.Intel.gap)
    }

    internal val dropsTitle: @Composable LazyItemScope.() -> Unit = dropsTitleItem

    internal val hotSellLabel: @Composable LazyItemScope.() -> Unit = {
        Text(Copy.Intel.hotSell, color = LansavanColors.muted, fontSize = 12.sp)
    }

    internal val emptyPricesText: @Composable LazyItemScope.() -> Unit = {
        Text(Copy.Intel.emptyPrices, color = LansavanColors.muted, fontSize = 13.sp)
    }

    /**
     * Unlike hotSellLabel, this adds 4dp top padding to space it from the content shown above it.
     */
    internal val coldSellLabel: @Composable LazyItemScope.() -> Unit = {
        Text(Copy.Intel.coldSell, color = LansavanColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
    }

    internal val emptyDealers: @Composable LazyItemScope.() -> Unit = emptyDealersItem

    internal val inventoryTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(Copy.Intel.inventory)
    }

    /**
     * Uses the shared Copy.noResults text, not a string from Copy.Intel.
     */
    internal val noInventoryText: @Composable LazyItemScope.() -> Unit = {
        Text(Copy.noResults, color = LansavanColors.muted, fontSize = 13.sp)
    }
}
