/*
 * Builds the Home tab: a pull-to-refresh list of listings from the inventory search, with a search
 * bar, a multi-city picker, a sort choice and a filter dialog. HomeScreen keeps every filter and
 * paging value in remembered holders. A LaunchedEffect keyed on all of those values reloads page
 * one through loadInventory. loadInventory turns the holders into an InventorySearchFilter with
 * inventoryFilter, drops listings whose model the preferences hide, and merges the page into
 * items. The city dialog writes the tab's holders directly, while the filter dialog writes them
 * only on Apply, and ListingCard and the chip helpers draw the pieces.
 */
package ir.lansavan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ir.lansavan.app.InventorySearchFilter
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.Session
import ir.lansavan.app.arr
import ir.lansavan.app.cityLabel
import ir.lansavan.app.cityNameStartsWith
import ir.lansavan.app.conditionFa
import ir.lansavan.app.formatToman
import ir.lansavan.app.listingImage
import ir.lansavan.app.listingPrice
import ir.lansavan.app.listingTitle
import ir.lansavan.app.moneyInputDigits
import ir.lansavan.app.obj
import ir.lansavan.app.registrationFa
import ir.lansavan.app.resolveUrl
import ir.lansavan.app.str
import ir.lansavan.app.userMessage
import ir.lansavan.app.variantLabel
import ir.lansavan.app.warrantyFa
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The Home tab: live network stock, searched, filtered and paged. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(repository: LansavanRepository, session: Session?, reloadKey: Int, onOpenListing: (JsonObject) -> Unit) {
    // Nothing is drawn while session is null; the return comes before any remember, so the state
    // below exists only once a session does.
    session ?: return
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf("") }
    val selectedCityIds = remember { mutableStateOf(emptySet<String>()) }
    val cityOpen = remember { mutableStateOf(false) }
    // sort holds "newest" or "distance", and inventoryFilter sends only "distance" to the server.
    val sort = remember { mutableStateOf("newest") }
    val filterOpen = remember { mutableStateOf(false) }
    // This screen marks "no error" with the empty string, not null.
    val error = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    // refreshing drives only the pull indicator; the list's own spinner is driven by loading.
    val refreshing = remember { mutableStateOf(false) }
    val items = remember { mutableStateOf(emptyList<JsonObject>()) }
    val hasMore = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    // page is the last page loaded successfully, and loadInventory reads it to request the next
    // one.
    val page = remember { mutableStateOf(1) }
    val condition = remember { mutableStateOf("") }
    val minPrice = remember { mutableStateOf("") }
    val maxPrice = remember { mutableStateOf("") }
    // 0 means no storage filter; any other value is a size in GB picked in the filter dialog.
    val storageGb = remember { mutableStateOf(0) }
    val warranty = remember { mutableStateOf("") }
    val registration = remember { mutableStateOf("") }
    // Each chosen model is an (id, display name) pair: the ids go to the search and the names
    // label the dialog's pills.
    val selectedModels = remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    val cities = remember { mutableStateOf(emptyList<JsonObject>()) }

    // If the load is cancelled, loadInventory rethrows before loading is cleared here; the newer
    // load that replaced it sets and clears the flag itself.
    suspend fun firstPage() {
        loading.value = true
        loadInventory(repository, page, query, selectedCityIds, condition, minPrice, maxPrice, storageGb, warranty, registration, sort, selectedModels, items, hasMore, error, reset = true)
        loading.value = false
    }
    // Cities are fetched once. On failure the list stays empty, so the city dialog shows only the
    // All pill and the chip reads all cities.
    LaunchedEffect(Unit) { runCatching { repository.cities() }.onSuccess { cities.value = it } }
    // Each choice (and the shell's reload key) starts again from the first page; a newer choice
    // cancels the load in flight.
    LaunchedEffect(reloadKey, query.value, selectedCityIds.value, sort.value, condition.value, minPrice.value, maxPrice.value, storageGb.value, warranty.value, registration.value, selectedModels.value) {
        // Apply in the filter dialog writes several of these keys in one click; they are seen
        // together at the next recomposition, so only one load starts.
        firstPage()
    }

    // Example: two chosen cities A and B read "A، B". No choice, or chosen ids missing from the
    // loaded cities, gives the all-cities label.
    val cityLabelText = cities.value.filter { str(it, "id") in selectedCityIds.value }.joinToString("، ") { cityLabel(it) }.ifBlank { Copy.Home.cityAll }
    // filterActive covers only the filter dialog's values; the query, the cities and the sort do
    // not count.
    val filterActive = condition.value.isNotEmpty() || minPrice.value.isNotBlank() || maxPrice.value.isNotBlank() || storageGb.value > 0 ||
        warranty.value.isNotEmpty() || registration.value.isNotEmpty() || selectedModels.value.isNotEmpty()
    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = { scope.launch { refreshing.value = true; firstPage(); refreshing.value = false } },
        modifier = Modifier.fillMaxSize(),
    ) {
        HomeScreenPullToRefreshContent(
            repository, session, onOpenListing, scope, cityLabelText, selectedCityIds, cityOpen, sort, filterActive, query, filterOpen,
            error, loading, items, hasMore, loadingMore, page, condition, minPrice, maxPrice, storageGb, warranty, registration, selectedModels,
        )
    }
    // The city dialog edits selectedCityIds directly, so each tap restarts the search at once.
    if (cityOpen.value) CityDialog(cities.value, selectedCityIds) { cityOpen.value = false }
    if (filterOpen.value) {
        // The filter dialog works on drafts and writes the tab's holders only on Apply, which then
        // triggers one reload.
        FilterDialog(repository, condition, minPrice, maxPrice, storageGb, warranty, registration, selectedModels) { filterOpen.value = false }
    }
}

/** The search query of the Home tab, built from its filter states; blank choices are left out. */
internal fun inventoryFilter(
    query: MutableState<String>,
    selectedCityIds: MutableState<Set<String>>,
    condition: MutableState<String>,
    minPrice: MutableState<String>,
    maxPrice: MutableState<String>,
    storageGb: MutableState<Int>,
    warranty: MutableState<String>,
    registration: MutableState<String>,
    sort: MutableState<String>,
    selectedModels: MutableState<List<Pair<String, String>>>,
) = InventorySearchFilter(
    q = query.value.trim(),
    cityIds = selectedCityIds.value.toList(),
    condition = condition.value.ifBlank { null },
    minPrice = moneyInputDigits(minPrice.value).toLongOrNull(),
    maxPrice = moneyInputDigits(maxPrice.value).toLongOrNull(),
    storageGb = storageGb.value.takeIf { it > 0 },
    warrantyType = warranty.value.ifBlank { null },
    registrationStatus = registration.value.ifBlank { null },
    // The sort goes out only as "distance"; "newest" is sent as an empty string.
    sort = sort.value.takeIf { it == "distance" }.orEmpty(),
    modelIds = selectedModels.value.map { it.first },
)

/**
 * Loads a page of 30 listings: the first one again when [reset], else the next one, appended. The
 * page counter advances only after success, so a failed fetch retries the same page. Rows pass
 * through [modelAllowed] and are de-duplicated by id; paging stops on an empty page.
 */
internal suspend fun loadInventory(
    repo: LansavanRepository,
    page: MutableState<Int>,
    query: MutableState<String>,
    selectedCityIds: MutableState<Set<String>>,
    conditionFilter: MutableState<String>,
    minPrice: MutableState<String>,
    maxPrice: MutableState<String>,
    storageGbFilter: MutableState<Int>,
    warrantyFilter: MutableState<String>,
    registrationFilter: MutableState<String>,
    sortOption: MutableState<String>,
    selectedModels: MutableState<List<Pair<String, String>>>,
    items: MutableState<List<JsonObject>>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String>,
    reset: Boolean,
) {
    // Example: reset requests page 1; otherwise, with page.value at 2, the request is for page 3.
    val nextPage = if (reset) 1 else page.value + 1
    // The old message is cleared before the fetch, so it does not linger while this page loads.
    error.value = ""
    try {
        val result = repo.searchInventory(
            inventoryFilter(query, selectedCityIds, conditionFilter, minPrice, maxPrice, storageGbFilter, warrantyFilter, registrationFilter, sortOption, selectedModels),
            nextPage, 30,
        )
        // Preferences are fetched again for every page, after the search. If either call fails,
        // only the error changes and items, page and hasMore stay as they were.
        val prefs = repo.preferences()
        val filtered = result.items.filter { modelAllowed(it, prefs) }
        // Rows are de-duplicated by id, or by their whole JSON when the id is missing, and the
        // first copy wins. A listing that shifted onto the next page between fetches therefore
        // appears once.
        items.value = (if (reset) filtered else items.value + filtered).distinctBy { it.str("id") ?: it.toString() }
        page.value = nextPage
        // Example: a non-empty page 3 of 5 gives true, while page 5 of 5 or an empty page gives
        // false. Local model filtering does not count here, so a page whose rows were all hidden
        // still allows more.
        hasMore.value = result.items.isNotEmpty() && nextPage < result.totalPages
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that a newer filter choice, or leaving the tab, can stop
        // this load; every other Throwable becomes the message.
        throw e
    } catch (e: Throwable) {
        error.value = e.userMessage()
    }
}

internal fun setLoadingMore(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** False for a listing whose model the user's preferences hide ("hiddenModelIds"); no preferences hide nothing. */
internal fun modelAllowed(listing: JsonObject, prefs: JsonObject?): Boolean {
    // A missing preferences object or a missing hiddenModelIds array makes the result true.
    // Entries that are not JSON primitives are skipped.
    val hidden = prefs?.arr("hiddenModelIds")?.mapNotNull { (it as? JsonPrimitive)?.content } ?: return true
    // A listing without a model id gives null, which is never in the list of strings, so that
    // listing is shown.
    return listing.obj("model")?.str("id") !in hidden
}

/** One listing in a list: photo, model, variant / condition / shop / city, price. */
@Composable
fun ListingCard(item: JsonObject, base: String, onClick: () -> Unit) {
    LuxuryCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.Top) {
            AsyncImage(
                model = resolveUrl(base, listingImage(item)),
                contentDescription = null,
                modifier = Modifier.size(64.dp).clip(UiTokens.radiusMd).background(LansavanColors.surface2),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // The title wraps to at most two lines and then ends with an ellipsis.
                Text(listingTitle(item), color = LansavanColors.fg, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The details are joined with " · ": the variant's label, or the flat variantLabel
                // field when there is no variant object, then the condition, shop name and shop
                // city. Null entries drop out, and a blank city is turned into null first so it
                // drops out too.
                Text(
                    listOfNotNull(item.obj("variant")?.let { variantLabel(it) } ?: item.str("variantLabel"), conditionFa(item.str("condition")),
                        item.obj("shop")?.str("name"), cityLabel(item.obj("shop")?.obj("city")).ifBlank { null }).joinToString(" · "),
                    color = LansavanColors.muted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                // The price stays on one line, drawn left-to-right in the accent colour.
                LtrText(formatToman(listingPrice(item)), LansavanColors.accent, 14.sp, Modifier.padding(top = 4.dp), maxLines = 1)
            }
        }
    }
}

/**
 * Shared body of both compact chips: a muted one-line label over the value, with an accent border
 * while active.
 */
@Composable
private fun ChipBox(label: String, value: String, modifier: Modifier, active: Boolean, onClick: () -> Unit) {
    Column(
        modifier.clip(UiTokens.radiusMd).background(LansavanColors.surface)
            .border(1.dp, if (active) LansavanColors.accent else LansavanColors.border, UiTokens.radiusMd)
            .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        Text(label, color = LansavanColors.muted, fontSize = 10.sp, maxLines = 1)
        Text(value, color = LansavanColors.fg, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A small labelled chip showing the current choice; [active] marks it as narrowing the results. */
@Composable
fun CompactSelectChip(label: String, value: String, modifier: Modifier = Modifier, active: Boolean = false, onClick: () -> Unit) =
    ChipBox(label, value, modifier, active, onClick)

/** A small labelled chip that opens a menu of [options]; [onSelect] gets the chosen index. */
@Composable
fun CompactComboChip(label: String, value: String, options: List<String>, modifier: Modifier = Modifier, onSelect: (Int) -> Unit) {
    // The menu's open state is local to each chip. Choosing an option closes the menu before
    // onSelect gets the index.
    val open = remember { mutableStateOf(false) }
    Box(modifier) {
        ChipBox(label, value, Modifier.fillMaxWidth(), false) { open.value = true }
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
            options.forEachIndexed { i, option ->
                DropdownMenuItem(text = { Text(option) }, onClick = { open.value = false; onSelect(i) })
            }
        }
    }
}

/**
 * A LansavanField that shows the placeholder as its hint.
 */
@Composable
fun CompactSearchBar(value: String, onValueChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) =
    LansavanField(value, onValueChange, modifier = modifier, hint = placeholder)

/** The filter chip: accent while [active]. */
@Composable
fun FilterChipButton(label: String, active: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // enabled only stops clicks; the colours depend on active alone.
    Text(
        label,
        color = if (active) LansavanColors.accentFg else LansavanColors.fg,
        fontSize = 13.sp,
        modifier = Modifier.clip(UiTokens.radiusMd).background(if (active) LansavanColors.accent else LansavanColors.surface)
            .border(1.dp, if (active) LansavanColors.accent else LansavanColors.border, UiTokens.radiusMd)
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 14.dp, vertical = 14.dp),
    )
}

/** Several cities may be chosen; none means all cities. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CityDialog(cities: List<JsonObject>, selected: MutableState<Set<String>>, onClose: () -> Unit) {
    // The search text lives only while the dialog is shown and starts empty each time.
    val cityQuery = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(Copy.Home.cityTitle) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                LansavanField(cityQuery.value, { cityQuery.value = it }, hint = Copy.Home.citySearch)
                Spacer(Modifier.height(8.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The All pill empties the set, and it reads as chosen exactly when no city is
                    // chosen.
                    Pill(Copy.Home.cityAll, selected.value.isEmpty()) { selected.value = emptySet() }
                    // A blank query lists every city; otherwise a city is kept when
                    // cityNameStartsWith matches it.
                    cities.filter { cityQuery.value.isBlank() || cityNameStartsWith(it, cityQuery.value) }.forEach { city ->
                        val id = city.str("id") ?: return@forEach
                        Pill(cityLabel(city), id in selected.value) {
                            // A tap toggles this id in or out of the set.
                            selected.value = if (id in selected.value) selected.value - id else selected.value + id
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text(Copy.done) } },
    )
}

/** Edits copies of the filters; Apply hands them to the tab, Reset clears them. */
@Composable
private fun FilterDialog(
    repo: LansavanRepository,
    condition: MutableState<String>,
    minPrice: MutableState<String>,
    maxPrice: MutableState<String>,
    storageGb: MutableState<Int>,
    warranty: MutableState<String>,
    registration: MutableState<String>,
    selectedModels: MutableState<List<Pair<String, String>>>,
    onClose: () -> Unit,
) {
    // This scope runs the catalog searches and is cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // The drafts copy the tab's values when the dialog opens, and the tab sees nothing until
    // Apply.
    val cond = remember { mutableStateOf(condition.value) }
    val min = remember { mutableStateOf(minPrice.value) }
    val max = remember { mutableStateOf(maxPrice.value) }
    val gb = remember { mutableStateOf(storageGb.value) }
    val war = remember { mutableStateOf(warranty.value) }
    val reg = remember { mutableStateOf(registration.value) }
    val models = remember { mutableStateOf(selectedModels.value) }
    val modelQuery = remember { mutableStateOf("") }
    val hits = remember { mutableStateOf(emptyList<JsonObject>()) }
    // A second tap on the chosen pill clears that choice.
    @Composable
    fun Choice(title: String, values: List<String>, label: (String) -> String, state: MutableState<String>) {
        SectionTitle(title)
        // Example: with values new and used and the state at "used", tapping used sets "" and
        // tapping new sets "new".
        PillRow(values.map { label(it) to (state.value == it) }, { state.value = if (state.value == values[it]) "" else values[it] })
    }
    // Reset clears only the drafts and keeps the dialog open. Dismissing the dialog drops the
    // drafts, and the tab's filters change only on Apply.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(Copy.Home.filterTitle) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Choice(Copy.Compose.condition, listOf("new", "open_box", "used", "refurbished"), ::conditionFa, cond)
                // Both price fields are free text; loadInventory keeps their digits through
                // moneyInputDigits, and a value that does not parse means no bound.
                LansavanField(min.value, { min.value = it }, Copy.Home.minPrice, keyboardType = KeyboardType.Number, leadingThousands = true)
                LansavanField(max.value, { max.value = it }, Copy.Home.maxPrice, keyboardType = KeyboardType.Number, leadingThousands = true)
                SectionTitle(Copy.Home.storage)
                val sizes = listOf(64, 128, 256, 512, 1024)
                // Storage pills toggle like Choice, with 0 meaning none: tapping 256 while 256 is
                // chosen clears the choice.
                PillRow(sizes.map { "$it GB" to (gb.value == it) }, { gb.value = if (gb.value == sizes[it]) 0 else sizes[it] })
                Choice(Copy.Compose.warranty, listOf("manufacturer", "official_distributor", "seller", "none"), ::warrantyFa, war)
                Choice(Copy.Compose.registration, listOf("registered", "unregistered"), ::registrationFa, reg)
                SectionTitle(Copy.Home.models)
                // Chosen models show as selected pills, and tapping one removes it from the draft.
                PillRow(models.value.map { it.second to true }, { i -> models.value = models.value - models.value[i] })
                LansavanField(modelQuery.value, { q ->
                    modelQuery.value = q
                    // Each keystroke launches a catalog search. A blank query clears the hits, and
                    // a failed search leaves no hits.
                    scope.launch { hits.value = if (q.isBlank()) emptyList() else runCatching { repo.catalogSearch(q) }.getOrDefault(emptyList()) }
                }, hint = Copy.search)
                // Each hit becomes an (id, name) pair, with the name taken from fullName, then
                // name, then the id. Models already chosen are left out.
                val choices = hits.value.mapNotNull { h -> h.str("id")?.let { it to (h.str("fullName") ?: h.str("name") ?: it) } }.filter { it !in models.value }
                // Tapping a hit adds it to the draft list, so it moves from this row to the chosen
                // row above.
                PillRow(choices.map { it.second to false }, { i -> models.value = models.value + choices[i] })
            }
        },
        confirmButton = {
            TextButton(onClick = {
                condition.value = cond.value; minPrice.value = min.value; maxPrice.value = max.value; storageGb.value = gb.value
                warranty.value = war.value; registration.value = reg.value; selectedModels.value = models.value
                onClose()
            }) { Text(Copy.apply) }
        },
        dismissButton = {
            TextButton(onClick = { cond.value = ""; min.value = ""; max.value = ""; gb.value = 0; war.value = ""; reg.value = ""; models.value = emptyList() }) { Text(Copy.reset) }
        },
    )
}
