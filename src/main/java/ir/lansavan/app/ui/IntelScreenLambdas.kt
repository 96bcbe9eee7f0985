package ir.lansavan.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each value is created once, when this object first initializes, so every caller reuses the same
 * lambda instance. None takes input beyond the item scope.
 */
object IntelScreenLambdas {
    internal val `lambda$-2098526152`: @Composable LazyItemScope.() -> Unit = IntelScreenLambda3

    /**
     * The hint is smaller and muted, with 4 dp above and 8 dp below to set it apart from the next
     * item.
     */
    internal val `lambda$1415766838`: @Composable LazyItemScope.() -> Unit = {
        Text(Copy.Intel.snapshot, color = LansavanColors.fg, fontSize = 16.sp)
        Text(Copy.Intel.snapshotHint, color = LansavanColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp, bottom = 8.dp))
    }

    internal val `lambda$-458179292`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(Copy.Intel.wholesaleAverages)
    }

    internal val `lambda$1898248707`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(Copy.Intel.rises)
    }

    internal val `lambda$-40290590`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(Copy.Intel.gap)
    }

    internal val `lambda$-1978829887`: @Composable LazyItemScope.() -> Unit = IntelScreenLambda2

    internal val `lambda$1249867229`: @Composable LazyItemScope.() -> Unit = {
        Text(Copy.Intel.hotSell, color = LansavanColors.muted, fontSize = 12.sp)
    }

    internal val `lambda$377598112`: @Composable LazyItemScope.() -> Unit = {
        Text(Copy.Intel.emptyPrices, color = LansavanColors.muted, fontSize = 13.sp)
    }

    /**
     * Unlike the hot-sell label, this one has 4 dp top padding to separate it from the content
     * above.
     */
    internal val `lambda$-688672068`: @Composable LazyItemScope.() -> Unit = {
        Text(Copy.Intel.coldSell, color = LansavanColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
    }

    internal val `lambda$-1560941185`: @Composable LazyItemScope.() -> Unit = IntelScreenLambda1

    internal val `lambda$1311698555`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(Copy.Intel.inventory)
    }

    internal val `lambda$942206329`: @Composable LazyItemScope.() -> Unit = {
        Text(Copy.noResults, color = LansavanColors.muted, fontSize = 13.sp)
    }
}
