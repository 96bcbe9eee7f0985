/*
 * Builds the Intel tab and the dealer sheet from JSON objects fetched through the repository.
 * IntelScreen keeps remembered state for each pane. A LaunchedEffect keyed on the pane, the search
 * text and the shop id fetches only the shown pane's data into that state. The LazyColumn reads
 * that state; for the market pane it hands the JSON to marketStatusItems, which splits it with
 * rows and marketVolume and draws cards through InsightPriceCard, VolumeCard and their item
 * helpers. The chosen period is shared between the period chooser item and marketVolume, and the
 * fetch effect is not keyed on it. DealerScreen loads the shop once per slug, then its first stock
 * page.
 */
package ir.lansavan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.Session
import ir.lansavan.app.arr
import ir.lansavan.app.displayDigits
import ir.lansavan.app.formatCount
import ir.lansavan.app.formatPercentChange
import ir.lansavan.app.formatToman
import ir.lansavan.app.long_
import ir.lansavan.app.ltrNum
import ir.lansavan.app.num
import ir.lansavan.app.obj
import ir.lansavan.app.str
import ir.lansavan.app.userMessage
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.util.Locale

/** The opportunities pane's intro line. */
internal val opportunityIntroItem: @Composable LazyItemScope.() -> Unit = {
    Text(Copy.Intel.opportunityIntro, color = LansavanColors.muted, fontSize = 13.sp)
}

/** The title above the price drops. */
internal val dropsTitleItem: @Composable LazyItemScope.() -> Unit = {
    SectionTitle(Copy.Intel.drops)
}

/** The dealer directory when nothing matches. */
internal val emptyDealersItem: @Composable LazyItemScope.() -> Unit = {
    Text(Copy.Intel.emptyDealers, color = LansavanColors.muted, fontSize = 13.sp)
}

/**
 * The period is read inside the list's content block, so a write through setMarketPeriod rebuilds
 * the list with that period's sellers. The fetch effect is not keyed on the period, so no new
 * request is made.
 */
internal fun marketPeriodOf(period: MutableState<String>): String = period.value

/**
 * Any string is accepted; one that the market has no volume entry for makes marketVolume return
 * two empty lists.
 */
internal fun setMarketPeriod(period: MutableState<String>, value: String) {
    period.value = value
}

/** The objects under [key]; none when it is missing. */
private fun JsonObject.rows(key: String): List<JsonObject> = arr(key)?.filterIsInstance<JsonObject>().orEmpty()

/** Best and slow sellers of the market for [period] ("day", "week" or "month"); empty lists for a period the market lacks. */
internal fun marketVolume(market: JsonObject, period: String): Pair<List<JsonObject>, List<JsonObject>> {
    // A missing "volume" object and a missing period both end as null here. The ?. chain and
    // orEmpty then turn either case into two empty lists instead of failing. For example, "year"
    // with only day, week and month under volume gives (empty, empty).
    val volume = market.obj("volume")?.obj(period)
    // Hot sellers come first and cold second; marketStatusItems destructures the pair in that
    // order.
    return (volume?.rows("hot").orEmpty()) to (volume?.rows("cold").orEmpty())
}

/** A briefing card's title and body, its {token}s filled from the card's figures ("—" where one is missing). */
internal fun briefingTexts(item: JsonObject): Pair<String, String> {
    // Folds over the keys, and each step replaces every "{key}" in the text built so far. A key
    // absent from the card, or holding something other than a JSON primitive (the as? cast yields
    // null), becomes "—". A string is inserted as it is. A whole number goes through formatCount.
    // Other values are parsed as a double and printed with one decimal in Locale.US, so the
    // separator is a point before displayDigits converts the digits; for example, 3.456 becomes
    // "3.5".
    fun fill(text: String, vararg keys: String) = keys.fold(text) { s, key ->
        val p = item[key] as? JsonPrimitive
        val value = when {
            p == null -> "—"
            p.isString -> p.content
            p.longOrNull != null -> formatCount(p.longOrNull!!)
            else -> ltrNum(displayDigits(String.format(Locale.US, "%.1f", p.content.toDouble())))
        }
        // A placeholder without a matching key stays in the text untouched, and a key that the
        // text lacks changes nothing.
        s.replace("{$key}", value)
    }
    // The kind picks the template and the keys that fill it. Any other kind, a missing one
    // included, gets the intro title and body with no filling.
    return when (item.str("kind")) {
        "pulse" -> Copy.Intel.briefPulseTitle to fill(Copy.Intel.briefPulseBody, "count", "change7", "change30")
        "hot" -> Copy.Intel.briefHotTitle to fill(Copy.Intel.briefHotBody, "model", "count")
        "gap" -> Copy.Intel.briefGapTitle to fill(Copy.Intel.briefGapBody, "model", "demand", "supply")
        "drop" -> Copy.Intel.briefDropTitle to fill(Copy.Intel.briefDropBody, "model", "percent")
        "rise" -> Copy.Intel.briefRiseTitle to fill(Copy.Intel.briefRiseBody, "model", "percent")
        "watch" -> Copy.Intel.briefWatchTitle to fill(Copy.Intel.briefWatchBody, "model")
        else -> Copy.Intel.briefIntroTitle to Copy.Intel.briefIntroBody
    }
}

/** One model's prices: the wholesale average and units, or demand against supply, and the 7-day change. */
@Composable
internal fun InsightPriceCard(item: JsonObject) {
    // One card serves both the price lists and the gap list, because each row appears only when
    // its field yields a value.
    LuxuryCard {
        Text(item.str("modelName") ?: "—", color = LansavanColors.fg, fontSize = 15.sp)
        item.long_("avgWholesale")?.let { SpecRow(Copy.Intel.avgPrice, formatToman(it), mono = true) }
        item.long_("demand")?.let { SpecRow(Copy.Intel.demand, formatCount(it), mono = true) }
        (item.long_("units") ?: item.long_("supply"))?.let { SpecRow(Copy.Intel.units, formatCount(it), mono = true) }
        // Zero counts as a rise and takes the live colour; only a negative change is drawn in the
        // danger colour. For example, 0.0 is live and -1.2 is danger.
        item.num("change7")?.let {
            Text(formatPercentChange(it), color = if (it >= 0.0) LansavanColors.live else LansavanColors.danger, fontSize = 13.sp)
        }
    }
}

/** One model and the units it sold in the chosen period. */
@Composable
internal fun VolumeCard(item: JsonObject) {
    LuxuryCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(item.str("modelName") ?: "—", color = LansavanColors.fg, fontSize = 14.sp, modifier = Modifier.weight(1f))
            // A missing "sold" is shown as 0 instead of hiding the row; the count replaces the %s
            // in the copy.
            Text(Copy.Intel.unitsSold.replace("%s", formatCount(item.long_("sold") ?: 0L)), color = LansavanColors.accent, fontSize = 12.sp)
        }
    }
}

/**
 * The market status: snapshot, pulse, briefings, the price lists and the best / slow sellers of the
 * chosen period. The card classes are invoked directly: handed to items() as a function value they fail at run time
 * (their compiled class lacks the composable bridge method).
 */
private fun LazyListScope.marketStatusItems(market: JsonObject, period: MutableState<String>) {
    // The items always come in this order: snapshot header, pulse, briefings, averages, rises,
    // drops, gaps, period chooser, then the hot and cold sellers.
    item(content = IntelScreenLambdas.snapshotHeader)
    item(content = PulseLuxuryCardItem(market.num("pulse7")))
    val briefings = market.rows("briefings")
    // The card value is built once for the list. Each lazy item calls it with its own index, and
    // the count is briefings.size, so the index stays in range.
    MarketStatusPaneBriefing(briefings).let { card -> items(briefings.size) { card(this, it) } }
    val averages = market.rows("averages")
    // The averages section always shows something, namely the empty-prices text when there are
    // none. The rises, drops and gaps sections are left out entirely when empty.
    if (averages.isEmpty()) {
        item(content = IntelScreenLambdas.emptyPricesText)
    } else {
        item(content = IntelScreenLambdas.wholesaleAveragesTitle)
        MarketStatusPaneInsight(averages).let { card -> items(averages.size) { card(this, it) } }
    }
    val rises = market.rows("rises")
    if (rises.isNotEmpty()) {
        item(content = IntelScreenLambdas.risesTitle)
        // InsightPriceCardItem indexes the same rises list, and the item count equals its size.
        items(rises.size, itemContent = InsightPriceCardItem(rises))
    }
    val drops = market.rows("drops")
    if (drops.isNotEmpty()) {
        item(content = IntelScreenLambdas.dropsTitle)
        items(drops.size, itemContent = InsightPriceCardItem(drops))
    }
    val gaps = market.rows("gaps")
    if (gaps.isNotEmpty()) {
        item(content = IntelScreenLambdas.gapTitle)
        MarketStatusPaneInsight(gaps).let { card -> items(gaps.size) { card(this, it) } }
    }
    // The chooser gets the shared period state; the sellers lists below are computed from the
    // value that it holds at this composition.
    item(content = MarketStatusPeriodFlowContent(period))
    val (hot, cold) = marketVolume(market, marketPeriodOf(period))
    // Both seller labels are always shown, even when their lists are empty.
    item(content = IntelScreenLambdas.hotSellLabel)
    MarketStatusPaneVolume(hot).let { card -> items(hot.size) { card(this, it) } }
    item(content = IntelScreenLambdas.coldSellLabel)
    MarketStatusPaneVolume(cold).let { card -> items(cold.size) { card(this, it) } }
}

/**
 * The Intel tab: three panes (market status by period, the dealer directory with search, the
 * opportunities). A dealer row opens the dealer sheet, an opportunity its listing.
 */
@Composable
fun IntelScreen(
    repository: LansavanRepository,
    session: Session?,
    onOpenDealer: (String, String) -> Unit,
    onOpenListing: (JsonObject) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Only the pane survives recreation through rememberSaveable. The other states are just
    // remembered, so the restored pane's data is fetched again by the effect. Index 0 is market
    // status, 1 is dealers, and any other value is opportunities.
    val pane = rememberSaveable { mutableIntStateOf(0) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val market = remember { mutableStateOf<JsonObject?>(null) }
    // The market pane starts on the "week" figures.
    val period = remember { mutableStateOf("week") }
    val dealerQuery = remember { mutableStateOf("") }
    val dealers = remember { mutableStateOf(emptyList<JsonObject>()) }
    // Set from each response's page number; the first fetch always asks for page 1.
    val dealerPage = remember { mutableStateOf(1) }
    val dealerHasMore = remember { mutableStateOf(false) }
    val dealerLoadingMore = remember { mutableStateOf(false) }
    val news = remember { mutableStateOf(emptyList<JsonObject>()) }

    // A pane loads when it is shown; the directory again with each change of the search.
    LaunchedEffect(pane.intValue, dealerQuery.value, session?.shopId) {
        // The loading flag is raised before each fetch, so the list shows LoadingBox instead of
        // the previous pane's content. The error is cleared so that an old message does not stay
        // under the new pane.
        loading.value = true
        error.value = null
        try {
            when (pane.intValue) {
                0 -> market.value = repository.market()
                // The search always restarts at page 1 with 50 rows and replaces the list instead
                // of appending, so a new query never mixes with old results.
                1 -> repository.dealers(dealerQuery.value, 1, 50).let {
                    dealers.value = it.items
                    dealerPage.value = it.page
                    dealerHasMore.value = it.hasMore
                }
                else -> news.value = repository.marketOpportunities()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Any other failure becomes the shown message. The loading flag is still lowered
            // below, so the error replaces the spinner.
            error.value = e.userMessage()
        }
        loading.value = false
    }

    Column(Modifier.fillMaxSize()) {
        Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            // The index order of the labels matches the pane numbers (status 0, dealers 1, news
            // 2). A tap stores the index, which restarts the fetch effect.
            PillRow(
                listOf(Copy.Intel.status, Copy.Intel.dealers, Copy.Intel.news).mapIndexed { i, label -> label to (i == pane.intValue) },
                { pane.intValue = it },
            )
        }
        if (pane.intValue == 1) {
            // The search field appears only on the dealer pane. Each keystroke changes a key of
            // the fetch effect.
            LansavanField(dealerQuery.value, { dealerQuery.value = it }, hint = Copy.Intel.searchDealers, modifier = Modifier.padding(horizontal = 16.dp))
        }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = tabBarListPadding(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The error sits above the content and can show together with the loading box.
            error.value?.let { item { ErrorText(it) } }
            if (loading.value) {
                item { LoadingBox() }
            } else when (pane.intValue) {
                // When the first market fetch failed, the market state is still null and only the
                // error is shown.
                0 -> market.value?.let { marketStatusItems(it, period) }
                1 -> {
                    val list = dealers.value
                    // With an empty list, the empty text is added and items(0) adds nothing.
                    if (list.isEmpty()) item(content = emptyDealersItem)
                    DealerItemContent(list, onOpenDealer).let { card -> items(list.size) { card(this, it) } }
                    if (dealerHasMore.value) {
                        // Shown only while the last response reported more pages. It is handed the
                        // query, page, list, flags and error as states, not as values.
                        item { DealersLoadMoreItem(scope, repository, dealerLoadingMore, dealerQuery, dealerPage, dealers, dealerHasMore, error) }
                    }
                }
                else -> {
                    // The intro always heads the opportunities pane, even when the list is empty.
                    item(content = IntelScreenLambdas.opportunityIntro)
                    val list = news.value
                    if (list.isEmpty()) item { EmptyState(Copy.Intel.emptyNews) }
                    ListingItemContent(list, scope, onOpenListing, repository, error).let { card -> items(list.size) { card(this, it) } }
                }
            }
        }
    }
}

/**
 * The dealer sheet: the shop's card and map, chat with the dealer (not on one's own shop), and its
 * stock page by page; a listing opens the listing sheet.
 */
@Composable
fun DealerScreen(
    repository: LansavanRepository,
    session: Session,
    slug: String,
    name: String,
    onClose: () -> Unit,
    onOpenThread: (String, String) -> Unit,
    onOpenListing: (JsonObject) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val shop = remember { mutableStateOf<JsonObject?>(null) }
    val inventory = remember { mutableStateOf(emptyList<JsonObject>()) }
    // The stock paging starts from 0 here, unlike the directory, which starts from 1;
    // loadInventoryPage receives this state.
    val page = remember { mutableStateOf(0) }
    val hasMore = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Keyed on the slug, so the sheet fetches again only when it is shown for another shop.
    LaunchedEffect(slug) {
        try {
            val dealer = repository.dealer(slug)
            shop.value = dealer
            // Stock is requested only when the dealer object carries a string "id"; otherwise the
            // inventory stays empty.
            dealer.str("id")?.let { loadInventoryPage(repository, it, loadingMore, page, inventory, hasMore, error) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            error.value = e.userMessage()
        }
    }

    Column(Modifier.fillMaxSize().background(LansavanColors.bg)) {
        // The header shows the name passed in until the fetched shop supplies its own.
        OverlayHeader(shop.value?.str("name") ?: name, onClose)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            error.value?.let { item { ErrorText(it) } }
            val dealer = shop.value
            // With no shop yet, the loading box shows only while no error is set, so a failed load
            // leaves just the error.
            if (dealer == null) {
                if (error.value == null) item { LoadingBox() }
            } else {
                item { DealerLuxuryCardItem(dealer, context, repository) }
                item { DealerMapItem(dealer, repository, name) }
                item { DealerChatItem(dealer, session, scope, repository, onOpenThread, busy, error) }
                item(content = IntelScreenLambdas.inventoryTitle)
                // The no-inventory text is held back while loadingMore is set, so it does not show
                // during a pending page request.
                if (inventory.value.isEmpty() && !loadingMore.value) item(content = IntelScreenLambdas.noInventoryText)
                dealerInventoryItems(inventory.value, session, onOpenListing)
                if (hasMore.value) {
                    // The load-more item gets loadingMore both as a value and as the state,
                    // together with the states it updates.
                    item { DealerLoadMoreItem(loadingMore.value, scope, repository, shop, page, inventory, hasMore, loadingMore, error) }
                }
            }
        }
    }
}
