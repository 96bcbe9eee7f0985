package ir.lansavan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.arr
import ir.lansavan.app.int_
import ir.lansavan.app.networkFa
import ir.lansavan.app.obj
import ir.lansavan.app.str

import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Picks brand, model, colour, storage and network of a phone and loads the catalog data for it. */
@Composable
private fun PhonePicker(
    repository: LansavanRepository,
    isListing: Boolean,
    value: PhonePick,
    onChange: (PhonePick) -> Unit,
    lockModel: Boolean = false,
) {
    var modelSearch by remember { mutableStateOf("") }
    var modelHits by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var brands by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var models by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var detail by remember { mutableStateOf<JsonObject?>(null) }
    var showManual by remember { mutableStateOf(false) }
    var modelQuery by remember { mutableStateOf("") }
    var showModelSearchDialog by remember { mutableStateOf(false) }

    // On failure the brand list stays empty and the brand pills show nothing.
    LaunchedEffect(Unit) { runCatching { brands = repository.catalogBrands() } }

    // Resolve the brand slug and name when only the brand id is set.
    LaunchedEffect(brands, value.brandId) {
        // Runs only when a brand id is set but its slug is missing; once onChange fills the slug,
        // this guard stops the effect from firing again.
        if (value.brandId.isNullOrBlank() || !value.brandSlug.isNullOrBlank()) return@LaunchedEffect
        val brand = brands.find { str(it, "id") == value.brandId } ?: return@LaunchedEffect
        val slug = str(brand, "slug") ?: ""
        if (slug.isBlank()) return@LaunchedEffect
        onChange(value.copy(brandSlug = slug, brandName = str(brand, "name") ?: value.brandName))
    }

    // Debounced model search.
    LaunchedEffect(modelSearch, showModelSearchDialog, lockModel) {
        // With a locked model, search runs only while the change-model dialog is open.
        if (lockModel && !showModelSearchDialog) {
            modelHits = emptyList()
            return@LaunchedEffect
        }
        // Trimmed queries shorter than two characters never search and clear earlier hits.
        if (modelSearch.trim().length < 2) {
            modelHits = emptyList()
            return@LaunchedEffect
        }
        // Each keystroke restarts this effect and cancels the pending delay, so only a query left
        // unchanged for 250 ms reaches the repository.
        delay(250)
        runCatching {
            modelHits = repository.catalogSearch(modelSearch.trim())
        }.onFailure { modelHits = emptyList() }
    }

    LaunchedEffect(value.brandId, lockModel) {
        // The "other" brand has no catalog models, and a locked model needs no list.
        if (lockModel || value.brandId.isNullOrBlank() || value.brandSlug == "other") {
            models = emptyList()
            return@LaunchedEffect
        }
        runCatching { models = repository.catalogModels(value.brandId) }.onFailure { models = emptyList() }
    }

    LaunchedEffect(value.modelId) {
        if (value.modelId.isNullOrBlank() || value.brandSlug == "other") {
            detail = null
            return@LaunchedEffect
        }
        // A detail for a different model is dropped before fetching, so the variant sync below
        // never matches against the previous model's variants.
        if (detail?.let { str(it, "id") } != value.modelId) detail = null
        runCatching { detail = repository.catalogModel(value.modelId) }
            .onFailure { if (detail?.let { str(it, "id") } != value.modelId) detail = null }
    }

    val other = value.brandSlug == "other"
    val variants = variantList(detail)

    val colors: List<Pair<String, String>> = if (other) {
        listOf("Black" to "مشکی", "White" to "سفید", "Blue" to "آبی", "Gold" to "طلایی", "Gray" to "خاکستری")
    } else {
        val seen = linkedSetOf<String>()
        buildList {
            for (variant in variants) {
                val name = str(variant, "colorName") ?: continue
                // Colours are deduplicated case-insensitively, and the Persian label falls back to
                // the catalog name.
                if (seen.add(name.lowercase())) add(name to (str(variant, "colorNameFa") ?: name))
            }
            val current = value.colorName
            // The current colour is kept even when the catalog lacks it, so the chosen pill stays
            // visible.
            if (!current.isNullOrBlank() && seen.add(current.lowercase())) add(current to current)
        }
    }
    val storages = if (other) listOf(64, 128, 256, 512, 1024) else {
        val set = mutableSetOf<Int>()
        for (variant in variants) int_(variant, "storageGb")?.let { set.add(it) }
        // The current storage is kept even if no variant offers it; for variants 256 and 128 with
        // current 512 the list is 128, 256, 512.
        value.storageGb?.let { set.add(it) }
        set.sorted()
    }
    val networks = if (other) listOf("4g", "5g") else {
        val fromSpec = detail?.let { obj(it, "specs") }?.let { spec -> arr(spec, "networks") }
            ?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()
        // Falls back to 4g when the specs list no networks. A current network missing from the
        // list goes first, so base [4g, 5g] with current 3g gives [3g, 4g, 5g].
        val base = fromSpec.ifEmpty { listOf("4g") }
        value.network?.takeIf { it.isNotBlank() }?.let { current ->
            if (current !in base) listOf(current) + base else base
        } ?: base
    }

    LaunchedEffect(detail, value.colorName, value.storageGb, value.modelName, value.modelId) {
        if (other || detail == null) return@LaunchedEffect
        // Skips any detail left over from the previous model, which can still be present while the
        // new one is loading.
        if (detail?.let { str(it, "id") } != value.modelId) return@LaunchedEffect

        // fullName is preferred over name for the stored model name.
        val resolvedModel = detail?.let { str(it, "fullName") } ?: detail?.let { str(it, "name") }
        val matchedVariant = matchVariantId(variants, value.storageGb, value.colorName)

        var next = value
        if (!resolvedModel.isNullOrBlank() && resolvedModel != value.modelName) {
            next = next.copy(modelName = resolvedModel)
        }
        if (matchedVariant != null && matchedVariant != value.variantId) {
            next = next.copy(variantId = matchedVariant)
        } else if (matchedVariant == null && value.variantId != null &&
            value.colorName != null && value.storageGb != null
        ) {
            next = next.copy(variantId = null)
        }
        // Calls onChange only on a real change, since every change restarts this effect and would
        // otherwise loop.
        if (next != value) onChange(next)
    }

    // Applies a catalog search hit to the pick and closes the search.
    fun selectHit(hit: JsonObject) {
        // Missing hit fields become empty strings, and the variant is reset because it belonged to
        // the old model.
        onChange(
            value.copy(
                brandId = str(hit, "brandId") ?: "",
                brandSlug = str(hit, "brandSlug") ?: "",
                brandName = str(hit, "brandName") ?: "",
                modelId = str(hit, "id") ?: "",
                modelName = str(hit, "fullName") ?: str(hit, "name") ?: "",
                variantId = null,
            ),
        )
        modelSearch = ""
        modelHits = emptyList()
        showModelSearchDialog = false
        // Clearing detail makes the variant sync wait for the new model's data.
        detail = null
    }

    Column {
        if (lockModel) {
            // Shows the custom name when there is no model name, and a dash when both are blank.
            val guestLine = value.modelName.ifBlank { value.customName }.ifBlank { "—" }
            LtrText(guestLine, LansavanColors.fg, 22.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(12.dp))
            GhostButton(Copy.Compose.changeModel) {
                modelSearch = ""
                modelHits = emptyList()
                showModelSearchDialog = true
            }
            if (showModelSearchDialog) {
                Dialog(
                    onDismissRequest = { showModelSearchDialog = false },
                    properties = DialogProperties(usePlatformDefaultWidth = false),
                ) {
                    Box(
                        Modifier.fillMaxSize().padding(16.dp).imePadding(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(
                            Modifier.fillMaxWidth().fillMaxHeight(0.85f)
                                .background(LansavanColors.surface, RoundedCornerShape(16.dp))
                                .padding(16.dp),
                        ) {
                            OverlayHeader(
                                title = Copy.Compose.changeModel,
                                onClose = { showModelSearchDialog = false },
                            )
                            LansavanField(
                                modelSearch,
                                { modelSearch = it },
                                hint = Copy.Compose.catalogHint,
                            )
                            // weight(1f) lets the results fill the height left in the 85% panel
                            // and scroll there.
                            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                                CatalogHitResults(
                                    modelHits,
                                    modelSearch,
                                    onHit = ::selectHit,
                                )
                            }
                        }
                    }
                }
            }
        } else {
            LansavanField(modelSearch, { modelSearch = it }, hint = Copy.Compose.catalogHint)
            CatalogHitResults(
                modelHits,
                modelSearch,
                onHit = ::selectHit,
            )
            if (!value.modelName.isNullOrBlank() || !value.customName.isNullOrBlank()) {
                Text(
                    "${Copy.Compose.selected}: ${value.modelName.ifBlank { value.customName }}",
                    color = LansavanColors.accent,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(vertical = 8.dp),
                )
            }
            GhostButton(if (showManual) Copy.Compose.hideManual else Copy.Compose.manual) {
                showManual = !showManual
            }
            if (showManual || other) {
                Spacer(Modifier.height(8.dp))
                Text(Copy.Compose.brand, color = LansavanColors.muted, fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                // Choosing a brand clears the model and variant, since both belong to the previous
                // brand.
                PillRow(
                    brands.map { (str(it, "name") ?: "") to (str(it, "id") == value.brandId) },
                    onSelect = { idx ->
                        val brand = brands[idx]
                        onChange(
                            value.copy(
                                brandId = str(brand, "id") ?: "",
                                brandSlug = str(brand, "slug") ?: "",
                                brandName = str(brand, "name") ?: "",
                                modelId = "",
                                modelName = "",
                                variantId = null,
                            ),
                        )
                    },
                )
                if (other) {
                    Spacer(Modifier.height(8.dp))
                    LansavanField(
                        value.customName,
                        { onChange(value.copy(customName = it)) },
                        hint = Copy.Compose.customModel,
                    )
                } else if (value.brandId.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    // The filter field appears only when there are more than eight models.
                    if (models.size > 8) {
                        LansavanField(modelQuery, { modelQuery = it }, hint = Copy.Compose.model)
                    }
                    // The match is case-insensitive on fullName and name joined together, and at
                    // most 40 results are shown.
                    val filtered = models.filter { model ->
                        val combined = (str(model, "fullName") ?: "") + (str(model, "name") ?: "")
                        modelQuery.isBlank() || combined.contains(modelQuery, true)
                    }.take(40)
                    for (model in filtered) {
                        // Models without an id are skipped because they cannot be selected.
                        val id = str(model, "id") ?: continue
                        Pill(
                            str(model, "name") ?: id,
                            value.modelId == id,
                            onClick = {
                                onChange(
                                    value.copy(
                                        modelId = id,
                                        modelName = str(model, "fullName") ?: str(model, "name") ?: id,
                                        variantId = null,
                                    ),
                                )
                            },
                        )
                    }
                }
            }
        }
        if (!value.modelId.isNullOrBlank() || other) {
            Spacer(Modifier.height(12.dp))
            SectionTitle(Copy.Compose.color)
            PillRow(colors.map { (name, label) ->
                label to (value.colorName == name)
            }, onSelect = { idx -> onChange(value.copy(colorName = colors[idx].first)) })
            Spacer(Modifier.height(12.dp))
            SectionTitle(Copy.Compose.storage)
            PillRow(storages.map { gb ->
                "$gb GB" to (value.storageGb == gb)
            }, onSelect = { idx -> onChange(value.copy(storageGb = storages[idx])) })
            Spacer(Modifier.height(12.dp))
            SectionTitle(Copy.Compose.network)
            PillRow(networks.map { networkFa(it) to (value.network == it) },
                onSelect = { idx -> onChange(value.copy(network = networks[idx])) })
        }
        // In listing mode, this hint shows while a catalog model is chosen but no variant matches
        // the colour and storage.
        if (isListing && value.variantId == null && !other && !value.modelId.isNullOrBlank()) {
            Text(Copy.Compose.pickVariant, color = LansavanColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
        }
    }
}
