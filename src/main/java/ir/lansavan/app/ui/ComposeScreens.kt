/*
 * Builds the Compose screens for posting stock and buy requests: a chooser between the two, a
 * catalogue-driven phone picker, an add-or-edit inventory form with photo upload, and a
 * buy-request form. Each form keeps its fields in remembered MutableState holders keyed on the
 * edited item's id and hands those holders to top-level handlers. The handlers run repository
 * calls in a coroutine, toggle a saving or loading flag, write a user message on failure and call
 * the close callback on success. Photos go in a fixed order: camera permission, a fresh capture
 * URI stored in state, the camera, then an upload whose returned file id is appended to the image
 * id list that the save payload sends. Colour labels found while loading model options are kept in
 * a file-level map that later colour selections read back.
 */
package ir.lansavan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.Manifest
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.activity.result.contract.ActivityResultContracts.TakePicture
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import coil.compose.AsyncImage
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.arr
import ir.lansavan.app.bool
import ir.lansavan.app.conditionFa
import ir.lansavan.app.formatCount
import ir.lansavan.app.gradeFa
import ir.lansavan.app.int_
import ir.lansavan.app.listingImages
import ir.lansavan.app.long_
import ir.lansavan.app.obj
import ir.lansavan.app.registrationFa
import ir.lansavan.app.str
import ir.lansavan.app.warrantyFa
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import ir.lansavan.app.createCaptureUri
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import ir.lansavan.app.moneyInputDigits
import ir.lansavan.app.networkFa
import ir.lansavan.app.compressImage
import ir.lansavan.app.userMessage
import kotlinx.serialization.json.JsonPrimitive

// Chooser screen: a title or header, a subtitle, two cards and, in compact mode, a close button.
@Composable
fun ComposeChooser(
    onInventory: () -> Unit,
    onRequest: () -> Unit,
    onClose: () -> Unit,
    compact: Boolean = false,
) {
    // Compact mode sizes to its content width and paints no background, so the host's surface
    // shows through; full mode fills the screen with LansavanColors.bg.
    Column(
        modifier = if (compact) Modifier.fillMaxWidth() else Modifier.fillMaxSize().background(LansavanColors.bg),
    ) {
        // Full mode uses OverlayHeader, which receives onClose as its close action; compact mode
        // shows a plain 18sp title instead, so its only way to close is the button added at the
        // bottom.
        if (!compact) OverlayHeader(Copy.Compose.title, onClose) else Text(Copy.Compose.title, color = LansavanColors.fg, fontSize = 18.sp, modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp))
        // Compact mode tightens the vertical padding to 8dp and adds 24dp below the content; full
        // mode keeps 16dp and adds nothing below.
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = if (compact) 8.dp else 16.dp).padding(bottom = if (compact) 24.dp else 0.dp)) {
            Text(Copy.Compose.subtitle, color = LansavanColors.muted, fontSize = 13.sp)
            Spacer(Modifier.height(16.dp))
            // Each card passes its click straight to the caller's callback; the chooser holds no
            // state of its own.
            LuxuryCard(onClick = onInventory) {
                Text(Copy.Compose.inventory, color = LansavanColors.fg, style = MaterialTheme.typography.titleMedium)
                Text(Copy.Compose.inventoryHint, color = LansavanColors.muted, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(12.dp))
            LuxuryCard(onClick = onRequest) {
                Text(Copy.Compose.request, color = LansavanColors.fg, style = MaterialTheme.typography.titleMedium)
                Text(Copy.Compose.requestHint, color = LansavanColors.muted, style = MaterialTheme.typography.bodySmall)
            }
            // Only compact mode needs this button, because in full mode the header already carries
            // onClose.
            if (compact) { Spacer(Modifier.height(8.dp)); GhostButton(Copy.close, onClick = onClose) }
        }
    }
}

/**
 * Picks brand, model, colour, storage and network from the catalogue and reports every change
 * through onChange as a new PhonePick built by copy. The option lists loaded from the repository
 * live in remembered state, so they survive recomposition but are fetched again when the picker
 * leaves composition and returns. With editMode and a known variant, the model is shown fixed and
 * only its colour, storage and network options are offered.
 */
@Composable
private fun VariantPhonePicker(
  repo: LansavanRepository,
  enabled: Boolean,
  value: PhonePick,
  onChange: (PhonePick) -> Unit,
  editMode: Boolean = false,
) {
  // Text typed into the catalogue search; it is read only when reloadVariants runs, which here
  // happens on brand selection, so editing it does not refetch by itself.
  val search = remember { mutableStateOf("") }
  val brands = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
  val variants = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
  // colorValues and colorLabels are parallel lists: label i belongs to value i, and the pill rows
  // fall back to the value itself when a label is missing.
  val colorValues = remember { mutableStateOf<List<String>>(emptyList()) }
  val colorLabels = remember { mutableStateOf<List<String>>(emptyList()) }
  // Storage sizes in GB, distinct and sorted ascending by storageValues.
  val storage = remember { mutableStateOf<List<Int>>(emptyList()) }
  // Network codes taken from the model's specs, shown through networkFa.
  val networks = remember { mutableStateOf<List<String>>(emptyList()) }
  val coroutineScope = rememberCoroutineScope()
  // Nothing is fetched while the brand name is blank, so the initial call made with an empty name
  // leaves variants empty.
  suspend fun reloadVariants(brandSlug: String?, brandName: String) {
    if (brandName.isNotBlank()) variants.value = repo.searchVariants(search.value, brandSlug, brandName)
  }

  // Loads the model detail and replaces all four option lists, then keeps each current choice only
  // if the new list still contains it, otherwise taking the first entry, or null for an empty
  // list. Example: storage [64, 256] with storageGb 128 becomes 64; with storageGb 256 it stays
  // 256.
  suspend fun reloadOptions(variantId: String) {
    val opts = repo.variantOptions(variantId)
    colorValues.value = opts.colorValues()
    colorLabels.value = opts.colorLabels()
    storage.value = opts.storageValues()
    networks.value = opts.networkValues()
    val next = value.copy(
      colorValue = value.colorValue?.takeIf { it in colorValues.value } ?: colorValues.value.firstOrNull(),
      colorName = value.colorName?.takeIf { it in colorValues.value } ?: colorValues.value.firstOrNull(),
      storageGb = value.storageGb?.takeIf { it in storage.value } ?: storage.value.firstOrNull(),
      network = value.network?.takeIf { it in networks.value } ?: networks.value.firstOrNull(),
      colorLabel = colorValues.value.firstOrNull()?.let { absolutePickColorLabel(repo, it) } ?: value.colorLabel,
    )
    // Reporting only real changes avoids a state write, and the recomposition it causes, when the
    // current pick already fits the loaded options.
    if (next != value) onChange(next)
  }

  // Keyed on Unit, so it runs once each time the picker enters composition: brands load first,
  // then either the edited variant's options or the initial variant list.
  LaunchedEffect(Unit) {
    brands.value = repo.brands()
    if (editMode && value.variantId != null) reloadOptions(value.variantId)
    else reloadVariants(null, "")
  }
  // The effect above is already started, so data still loads while disabled; only the drawing is
  // skipped.
  if (!enabled) return
  Text(
    Copy.Compose.model,
    color = LansavanColors.accent,
    fontWeight = FontWeight.Bold,
    fontSize = 14.sp,
    modifier = Modifier.padding(bottom = 8.dp),
  )
  // Edit mode with a known variant shows the model as fixed text and offers only the option rows
  // below.
  if (editMode && value.variantId != null) {
    StatCard(
      Copy.Compose.model,
      value.variantName ?: "-",
    )
    Spacer(Modifier.height(8.dp))
    Text(
      value.variantName ?: "-",
      color = LansavanColors.accent,
      fontWeight = FontWeight.Bold,
      fontSize = 13.sp,
      modifier = Modifier.padding(bottom = 6.dp),
    )
    // The selected pill is matched on colorValue, falling back to colorName when colorValue is
    // null; indexOf gives -1 when the value is not in the list, so no pill is marked.
    if (colorValues.value.isNotEmpty()) {
      SectionTitle(Copy.Compose.color)
      PillRow(
        selected = colorValues.value.indexOf(value.colorValue ?: value.colorName),
        items = colorValues.value.mapIndexed { i, colorValue ->
          colorLabels.value.getOrElse(i) { colorValue } to (colorValue == (value.colorValue ?: value.colorName))
        },
        onSelect = { i ->
          val selected = colorValues.value[i]
          val label = absolutePickColorLabel(repo, selected)
          onChange(value.copy(colorValue = selected, colorName = selected, colorLabel = label))
        },
      )
    }
    // Storage pills read like "256GB"; selecting one copies only storageGb into the pick.
    if (storage.value.isNotEmpty()) {
      Spacer(Modifier.height(8.dp))
      SectionTitle(Copy.Compose.storage)
      PillRow(
        selected = storage.value.indexOf(value.storageGb),
        items = storage.value.map { "${it}GB" to (it == value.storageGb) },
        onSelect = { i -> onChange(value.copy(storageGb = storage.value[i])) },
      )
    }
    // networkFa gives the display name; a blank translation falls back to the raw network code.
    if (networks.value.isNotEmpty()) {
      Spacer(Modifier.height(8.dp))
      SectionTitle(Copy.Compose.network)
      PillRow(
        selected = networks.value.indexOf(value.network),
        items = networks.value.map { network -> (networkFa(network).ifBlank { network }) to (network == value.network) },
        onSelect = { i -> onChange(value.copy(network = networks.value[i])) },
      )
    }
    // Returning here leaves out the brand list, search field and model rows in edit mode.
    return
  }
  // Breadcrumb of brand and model, with "-" until a model is chosen.
  if (value.brandName.isNotBlank()) {
    Text(
      "${value.brandName} › ${value.variantName ?: "-"}",
      color = LansavanColors.accent,
      fontSize = 13.sp,
      modifier = Modifier.padding(bottom = 6.dp),
    )
  }
  SectionTitle(Copy.Compose.brand)
  // Brands are matched by slug, or by _id when a brand has no slug. Choosing a brand starts a
  // fresh PhonePick holding only slug and name, which drops any model and options from the
  // previous brand, and then loads that brand's models.
  PillRow(
    selected = brands.value.indexOfFirst { (str(it, "slug") ?: str(it, "_id")) == value.brandSlug },
    items = brands.value.map { str(it, "nameFa").orEmpty().ifBlank { str(it, "nameEn").orEmpty() } to (((str(it, "slug") ?: str(it, "_id")) == value.brandSlug)) },
    onSelect = { i ->
      val b = brands.value[i]
      val slug = str(b, "slug") ?: str(b, "_id") ?: ""
      val fa = str(b, "nameFa").orEmpty().ifBlank { str(b, "nameEn").orEmpty() }
      onChange(PhonePick(brandSlug = slug, brandName = fa))
      coroutineScope.launch {
        // Uses the slug and name just chosen rather than value, which in this composition still
        // holds the previous pick.
        reloadVariants(slug, fa)
      }
    },
  )
  Spacer(Modifier.height(8.dp))
  // Typed text only narrows the list at the next reloadVariants call; searchVariants switches from
  // the brand's model list to a text search once the query is non-blank.
  LansavanField(
    search.value,
    { search.value = it },
    Copy.Compose.catalogHint,
  )
  Spacer(Modifier.height(6.dp))
  // The "no results" text needs a chosen brand, so before any brand is picked an empty list just
  // draws nothing; otherwise at most six models are listed.
  if (variants.value.isEmpty() && value.brandSlug != null) {
    Text(Copy.noResults, color = LansavanColors.muted, fontSize = 12.sp)
  } else {
    variants.value.take(6).forEach { variant ->
      Text(
        "✓ ${str(variant, "nameFa").orEmpty().ifBlank { str(variant, "nameEn").orEmpty() }}",
        color = LansavanColors.accent,
        fontSize = 13.sp,
        modifier = Modifier
          .fillMaxWidth()
          .clickable {
            // variantId falls back to the row's own "id", so both model rows and variant rows give
            // an id to load options for.
            val id = variantId(variant)
            val name = str(variant, "nameFa").orEmpty().ifBlank { str(variant, "nameEn").orEmpty() }
            // The new model is reported first with colour, storage and network cleared; its
            // options then load, and the search text is emptied only after that request returns.
            coroutineScope.launch {
              onChange(value.copy(variantId = id, variantName = name, colorName = null, storageGb = null, network = null))
              reloadOptions(id)
              search.value = ""
            }
          }
          .padding(vertical = 4.dp),
      )
    }
  }
  // "other" is the brand slug that takes a free-text model name instead of a catalogue model.
  if (value.brandSlug == "other") {
    Spacer(Modifier.height(8.dp))
    // Each keystroke reports a new pick with only customName changed.
    LansavanField(value.customName, { onChange(value.copy(customName = it)) }, Copy.Compose.customModel)
  }
  // Option rows need a chosen model and a non-empty loaded list; an empty list hides its section
  // entirely.
  if (value.variantId != null && colorValues.value.isNotEmpty()) {
    Spacer(Modifier.height(8.dp))
    SectionTitle(Copy.Compose.color)
    PillRow(
      selected = colorValues.value.indexOf(value.colorValue ?: value.colorName),
      items = colorValues.value.mapIndexed { i, colorValue ->
        colorLabels.value.getOrElse(i) { colorValue } to (colorValue == (value.colorValue ?: value.colorName))
      },
      onSelect = { i ->
        val selected = colorValues.value[i]
        val label = absolutePickColorLabel(repo, selected)
        onChange(value.copy(colorValue = selected, colorName = selected, colorLabel = label))
      },
    )
  }
  if (value.variantId != null && storage.value.isNotEmpty()) {
    Spacer(Modifier.height(8.dp))
    SectionTitle(Copy.Compose.storage)
    PillRow(
      selected = storage.value.indexOf(value.storageGb),
      items = storage.value.map { "${it}GB" to (it == value.storageGb) },
      onSelect = { i -> onChange(value.copy(storageGb = storage.value[i])) },
    )
  }
  if (value.variantId != null && networks.value.isNotEmpty()) {
    Spacer(Modifier.height(8.dp))
    SectionTitle(Copy.Compose.network)
    PillRow(
      selected = networks.value.indexOf(value.network),
      items = networks.value.map { network -> (networkFa(network).ifBlank { network }) to (network == value.network) },
      onSelect = { i -> onChange(value.copy(network = networks.value[i])) },
    )
  }
}

/**
 * Builds a PhonePick from a stored item, falling back field by field: variantId to productId,
 * colorValue and colorName to each other, and colorLabel to colorName then colorValue. Blank
 * colour and network strings become null so the pickers treat them as unset. Only the "apple" slug
 * receives a brand name; every other brand gets an empty one.
 */
private fun variantPickFromItem(item: JsonObject): PhonePick {
  val brandSlug = str(item, "brandSlug")
  return PhonePick(
    brandSlug = brandSlug.orEmpty(),
    brandName = if (brandSlug == "apple") "اپل" else "",
    variantId = str(item, "variantId").orEmpty().ifBlank { str(item, "productId").orEmpty() },
    variantName = str(item, "nameFa").orEmpty().ifBlank { str(item, "nameEn").orEmpty() },
    colorValue = str(item, "colorValue").orEmpty().ifBlank { str(item, "colorName").orEmpty() }.ifBlank { null },
    colorName = str(item, "colorName").orEmpty().ifBlank { str(item, "colorValue").orEmpty() }.ifBlank { null },
    colorLabel = str(item, "colorLabel").orEmpty().ifBlank { str(item, "colorName").orEmpty() }.ifBlank { str(item, "colorValue").orEmpty() }.ifBlank { null },
    storageGb = int_(item, "storageGb"),
    network = str(item, "network").orEmpty().ifBlank { null },
  )
}

/**
 * Uploads one gallery image; a null URI, as when the picker is dismissed, does nothing. The
 * loading flag covers the upload, and any failure becomes a user message in errorMessage.
 */
private fun handleGalleryResult(scope: kotlinx.coroutines.CoroutineScope, context: android.content.Context, repo: LansavanRepository, loading: MutableState<Boolean>, errorMessage: MutableState<String?>, imageIds: MutableState<List<String>>, localPhotos: MutableState<List<Uri>>, uri: Uri?) {
  if (uri == null) return
  scope.launch {
    loading.value = true
    errorMessage.value = null
    try {
      // Both lists grow only after the upload returns, so imageIds and localPhotos gain entries
      // together and a failed upload leaves neither.
      val uploaded = repo.uploadAppImage(context, uri)
      imageIds.value = imageIds.value + uploaded.id
      localPhotos.value = localPhotos.value + uri
    } catch (e: Throwable) {
      errorMessage.value = e.toUiError()
    } finally {
      loading.value = false
    }
  }
}

/**
 * The capture URI is kept as a string and parsed back here; without one, or when the camera
 * reports no success, nothing is uploaded.
 */
private fun handleCameraResult(scope: kotlinx.coroutines.CoroutineScope, pendingCaptureUri: MutableState<String?>, context: android.content.Context, repo: LansavanRepository, loading: MutableState<Boolean>, errorMessage: MutableState<String?>, imageIds: MutableState<List<String>>, localPhotos: MutableState<List<Uri>>, success: Boolean) {
  val uri = pendingCaptureUri.value?.let { android.net.Uri.parse(it) } ?: return
  if (!success) return
  scope.launch {
    loading.value = true
    errorMessage.value = null
    try {
      val uploaded = repo.uploadAppImage(context, uri)
      imageIds.value = imageIds.value + uploaded.id
      localPhotos.value = localPhotos.value + uri
    } catch (e: Throwable) {
      errorMessage.value = e.toUiError()
    } finally {
      loading.value = false
    }
  }
}

/**
 * A denied permission ends here with no message. On grant, the target URI is stored before the
 * camera opens so the result handler can find it, and a null URI from createImageUri stops before
 * storing anything.
 */
private fun handleCameraPermission(context: android.content.Context, cameraLauncher: androidx.activity.result.ActivityResultLauncher<android.net.Uri>, pendingCaptureUri: MutableState<String?>, granted: Boolean) {
  if (!granted) {
    return
  }
  val uri = createImageUri(context) ?: return
  pendingCaptureUri.value = uri.toString()
  // The camera writes its photo to this URI; handleCameraResult later reads the same URI back from
  // pendingCaptureUri.
  cameraLauncher.launch(uri)
}

/**
 * Creates a new item when item is null and updates the given one otherwise. Both paths set saving
 * for the request, clear the previous error first, call onClose only after the repository call
 * returns, and put any failure's user message in errorMessage.
 */
private fun submitInventory(scope: kotlinx.coroutines.CoroutineScope, repo: LansavanRepository, item: JsonObject?, onClose: () -> Unit, saving: MutableState<Boolean>, errorMessage: MutableState<String?>, pick: MutableState<PhonePick>, condition: MutableState<String>, quantity: MutableState<String>, wholesale: MutableState<String>, retail: MutableState<String>, purchase: MutableState<String>, purchasePricePublic: MutableState<Boolean>, wholesaleHidden: MutableState<Boolean>, retailHidden: MutableState<Boolean>, warrantyType: MutableState<String>, warrantyMonths: MutableState<String>, registrationStatus: MutableState<String>, grade: MutableState<String>, batteryHealth: MutableState<String>, cycleCount: MutableState<String>, regionCode: MutableState<String>, notes: MutableState<String>, imageIds: MutableState<List<String>>) {
  if (item == null) {
    scope.launch {
      saving.value = true
      errorMessage.value = null
      try {
        val payload = buildJsonObject {
          // The "other" brand describes the device inline, with defaults of 128 GB, colour "Black"
          // and network "unlocked" for unset options; catalogue picks send only the variant id.
          if (pick.value.brandSlug == "other") {
            put("brandSlug", pick.value.brandSlug ?: "other")
            put("nameFa", pick.value.customName)
            put("storageGb", pick.value.storageGb ?: 128)
            put("colorName", pick.value.colorName ?: "Black")
            put("network", pick.value.network ?: "unlocked")
          } else {
            // An unset variant id is sent as an empty string.
            put("variantId", pick.value.variantId ?: "")
          }
          put("condition", condition.value)
          // Empty or non-numeric quantity is sent as 1.
          put("quantityTotal", quantity.value.toIntOrNull() ?: 1)
          // Prices go only when filled in; toLong throws on digits too large for a Long, and the
          // catch below turns that into the shown error.
          wholesale.value.takeIf(String::isNotBlank)?.let { put("wholesalePrice", it.toLong()) }
          purchase.value.takeIf(String::isNotBlank)?.let { put("purchasePrice", it.toLong()) }
          put("purchasePricePublic", purchasePricePublic.value)
          // The toggle maps to one of two visibility codes, "hidden" or "all_verified".
          put("wholesaleVisibility", if (wholesaleHidden.value) "hidden" else "all_verified")
          retail.value.takeIf(String::isNotBlank)?.let { put("retailPrice", it.toLong()) }
          // retailHidden is stored inverted: hidden is sent as retailPricePublic false.
          put("retailPricePublic", !retailHidden.value)
          put("warrantyType", warrantyType.value)
          warrantyMonths.value.toIntOrNull()?.let { put("warrantyMonths", it) }
          put("registrationStatus", registrationStatus.value)
          // Grade and usedDetails go only with conditions other than "new"; usedDetails is an
          // empty object when battery and cycle fields are blank or not numeric.
          if (condition.value != "new") put("grade", grade.value)
          if (condition.value != "new") putJsonObject("usedDetails") {
            batteryHealth.value.toIntOrNull()?.let { put("batteryHealth", it) }
            cycleCount.value.toIntOrNull()?.let { put("cycleCount", it) }
          }
          put("regionCode", regionCode.value)
          put("notes", notes.value)
          // Every collected file id is sent, existing ones included, as a JSON array of strings.
          put("imageFileIds", kotlinx.serialization.json.buildJsonArray {
            imageIds.value.forEach { add(kotlinx.serialization.json.JsonPrimitive(it)) }
          })
        }
        repo.createInventory(payload)
        onClose()
      } catch (e: Throwable) {
        errorMessage.value = e.toUiError()
      } finally {
        saving.value = false
      }
    }
    return
  }
  // The item id is read from "id", then "_id". If both are missing, nothing is saved and the error
  // is shown.
  val itemId = str(item, "id") ?: str(item, "_id")
  scope.launch {
    saving.value = true
    errorMessage.value = null
    try {
      val payload = buildJsonObject {
        // On update, blank wholesale and retail prices are left out, and condition, grade, warranty
        // and device details are not sent. The version read with the item guards the change.
        item.int_("version")?.let { put("version", it) }
        put("quantityTotal", quantity.value.toIntOrNull() ?: 1)
        // toLongOrNull drops blank or unparsable prices instead of throwing, unlike the purchase
        // price on the next line.
        wholesale.value.toLongOrNull()?.let { put("wholesalePrice", it) }
        purchase.value.takeIf(String::isNotBlank)?.let { put("purchasePrice", it.toLong()) }
        put("purchasePricePublic", purchasePricePublic.value)
        put("wholesaleVisibility", if (wholesaleHidden.value) "hidden" else "all_verified")
        retail.value.toLongOrNull()?.let { put("retailPrice", it) }
        put("retailPricePublic", !retailHidden.value)
        put("notes", notes.value)
        put("imageFileIds", kotlinx.serialization.json.buildJsonArray {
          imageIds.value.forEach { add(kotlinx.serialization.json.JsonPrimitive(it)) }
        })
      }
      // Reaching error here throws inside the try, so a missing id ends in errorMessage with no
      // request made.
      repo.updateInventoryItem(itemId ?: error(Copy.Compose.pickVariant), payload)
      onClose()
    } catch (e: Throwable) {
      errorMessage.value = e.toUiError()
    } finally {
      saving.value = false
    }
  }
}

/**
 * Add or edit form for one inventory item; a non-null item switches to edit mode, seeds every
 * field from it and locks the model. Field state is remembered with itemId as key, so another item
 * resets the fields while the same item keeps edits across recomposition. Which price, visibility
 * and photo controls appear follows repo.lastCapabilities, and saving goes through onSaveClick.
 */
@Composable
fun AddInventoryScreen(repo: LansavanRepository, hasShop: Boolean, item: JsonObject? = null, onClose: () -> Unit) {
  val coroutineScope = rememberCoroutineScope()
  val context = LocalContext.current
  // Only the "id" field is read; it is the key for every remember below.
  val itemId = item?.let { it.str("id") }
  val pricing = item?.let { it.obj("pricing") }
  val usedDetails = item?.let { it.obj("usedDetails") }
  val pick = remember(itemId) { mutableStateOf(item?.let(::phonePickFromItem) ?: PhonePick()) }
  val condition = remember(itemId) { mutableStateOf(item?.str("condition") ?: "new") }
  val grade = remember(itemId) { mutableStateOf(item?.str("grade") ?: "a") }
  val warrantyType = remember(itemId) { mutableStateOf(item?.str("warrantyType") ?: "none") }
  val warrantyMonths = remember(itemId) { mutableStateOf(item?.int_("warrantyMonths")?.toString().orEmpty()) }
  val registrationStatus = remember(itemId) { mutableStateOf(item?.str("registrationStatus") ?: "unknown") }
  // Quantity prefers quantityTotal, then quantityAvailable, then 1, held as text for the field.
  val quantity = remember(itemId) { mutableStateOf((item?.int_("quantityTotal") ?: item?.int_("quantityAvailable") ?: 1).toString()) }
  // Prices come from the nested pricing object; a missing price becomes empty text, which the save
  // step leaves out.
  val wholesale = remember(itemId) { mutableStateOf(pricing?.long_("wholesalePrice")?.toString().orEmpty()) }
  val retail = remember(itemId) { mutableStateOf(pricing?.long_("retailPrice")?.toString().orEmpty()) }
  val purchase = remember(itemId) { mutableStateOf(pricing?.long_("purchasePrice")?.toString().orEmpty()) }
  val purchasePricePublic = remember(itemId) { mutableStateOf(item?.bool("purchasePricePublic") ?: false) }
  val wholesaleHidden = remember(itemId) { mutableStateOf(item?.str("wholesaleVisibility") == "hidden") }
  // Only an explicit retailPricePublic of false starts hidden; a missing flag reads as shown.
  val retailHidden = remember(itemId) { mutableStateOf(item?.bool("retailPricePublic") == false) }
  // Capabilities are read during composition and decide which fields and toggles are drawn below.
  val lastCapabilities = repo.lastCapabilities
  val smartHint = remember { mutableStateOf<String?>(null) }
  val batteryHealth = remember(itemId) { mutableStateOf(usedDetails?.int_("batteryHealth")?.toString().orEmpty()) }
  val cycleCount = remember(itemId) { mutableStateOf(usedDetails?.int_("cycleCount")?.toString().orEmpty()) }
  val regionCode = remember(itemId) { mutableStateOf(item?.str("regionCode").orEmpty()) }
  val notes = remember(itemId) { mutableStateOf(item?.str("notes").orEmpty()) }
  // Existing photos are carried as their file ids, so a save sends them along with any new
  // uploads.
  val imageIds = remember(itemId) { mutableStateOf((item?.arr("images")?.mapNotNull { (it as? JsonObject)?.str("fileId") }.orEmpty())) }
  // Holds only photos added in this session; existing ones are shown through listingUrls.
  val localPhotos = remember(itemId) { mutableStateOf(emptyList<Uri>()) }
  // Listing image paths are resolved against the API base; any that resolve to null are dropped.
  val listingUrls = remember(itemId) { (item?.listingImages().orEmpty()).mapNotNull { url -> ir.lansavan.app.resolveUrl(repo.apiBase(), url) } }
  // saving covers the save request and loading covers image uploads, so the button spinner and the
  // upload notice move independently.
  val saving = remember { mutableStateOf(false) }
  val loading = remember { mutableStateOf(false) }
  val errorMessage = remember { mutableStateOf<String?>(null) }
  // Holds the pending camera capture URI.
  val captureUri = remember { mutableStateOf<Uri?>(null) }
  // Reruns when the model or the smart-pricing capability changes, cancelling a lookup still in
  // flight. Without the capability or a model the hint is cleared; a failed lookup shows the
  // "none" text rather than an error, and a price p is passed through formatCount into
  // Copy.Compose.smartPrice.
  LaunchedEffect(pick.value.variantId, lastCapabilities.allowSmartPricing) {
    val v = pick.value.variantId
    if (!lastCapabilities.allowSmartPricing || v.isNullOrBlank()) {
      smartHint.value = null
      return@LaunchedEffect
    }
    smartHint.value = try {
      val p = repo.priceHint(v)
      if (p != null) String.format(Copy.Compose.smartPrice, formatCount(p)) else Copy.Compose.smartPriceNone
    } catch (_: Throwable) {
      Copy.Compose.smartPriceNone
    }
  }

  // The launchers chain: the camera button asks for permission, a grant creates the capture URI
  // and opens the camera, and the photo is then uploaded; the gallery result goes straight to
  // upload.
  val galleryLauncher = rememberLauncherForActivityResult(PickVisualMedia()) { onGalleryPicked(coroutineScope, context, repo, loading, errorMessage, imageIds, localPhotos, it) }
  val cameraLauncher = rememberLauncherForActivityResult(TakePicture()) {
    onCameraResult(coroutineScope, captureUri, context, repo, loading, errorMessage, imageIds, localPhotos, it)
  }
  val permissionLauncher = rememberLauncherForActivityResult(RequestPermission()) { granted ->
    onCameraPermission(context, cameraLauncher, captureUri, granted)
  }

  // Apple is detected by slug or by the brand name in either language; the result decides whether
  // battery, cycle and part number fields show.
  val isApple = pick.value.brandSlug == "apple" ||
    pick.value.brandName.contains("اپل") ||
    pick.value.brandName.contains("Apple", ignoreCase = true)
  // "other" entries need a custom name of at least two characters plus storage, colour and
  // network; catalogue picks need only a variant id.
  val isComplete = if (pick.value.brandSlug == "other") {
    pick.value.customName.length >= 2 && pick.value.storageGb != null && pick.value.colorName != null && pick.value.network != null
  } else {
    pick.value.variantId != null
  }

  Column(Modifier.fillMaxSize().background(LansavanColors.bg).imePadding()) {
    OverlayHeader(if (item != null) Copy.MyProducts.edit else Copy.Compose.inventory, onClose)
    Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
      if (!hasShop) {
        Text(Copy.Compose.needShop, color = LansavanColors.danger, fontSize = 13.sp)
        Spacer(Modifier.height(12.dp))
      }
      // lockModel keeps the model fixed while editing.
      PhonePicker(repo, isListing = true, value = pick.value, onChange = { pick.value = it }, lockModel = item != null)
      Spacer(Modifier.height(16.dp))
      SectionTitle(Copy.Compose.condition)
      // The pill index maps back into this same list, so the list order is the order shown.
      val conditions = listOf("new", "open_box", "used", "refurbished")
      PillRow(conditions.map { conditionFa(it) to (condition.value == it) }, { condition.value = conditions[it] })
      // Grade is asked only for non-new conditions, and only then sent.
      if (condition.value != "new") {
        Spacer(Modifier.height(12.dp))
        SectionTitle(Copy.Compose.grade)
        val grades = listOf("a_plus", "a", "b", "c")
        PillRow(grades.map { gradeFa(it) to (grade.value == it) }, { grade.value = grades[it] })
      }
      Spacer(Modifier.height(12.dp))
      SectionTitle(Copy.Compose.warranty)
      val warranties = listOf("none", "seller", "official_distributor", "manufacturer")
      PillRow(warranties.map { warrantyFa(it) to (warrantyType.value == it) }, { warrantyType.value = warranties[it] })
      if (warrantyType.value != "none") {
        Spacer(Modifier.height(8.dp))
        // Input is filtered through moneyInputDigits before it is stored; the save step sends it
        // only when it parses as an Int.
        LansavanField(warrantyMonths.value, { warrantyMonths.value = ir.lansavan.app.moneyInputDigits(it) }, Copy.Compose.warrantyMonths, keyboardType = KeyboardType.Number, ltr = true)
      }
      Spacer(Modifier.height(12.dp))
      SectionTitle(Copy.Compose.registration)
      val registrations = listOf("unknown", "registered", "unregistered")
      PillRow(registrations.map { registrationFa(it) to (registrationStatus.value == it) }, { registrationStatus.value = registrations[it] })
      if (isApple) {
        Spacer(Modifier.height(12.dp))
        // Battery health is cut to at most three digits after filtering.
        LansavanField(batteryHealth.value, { batteryHealth.value = ir.lansavan.app.moneyInputDigits(it).take(3) }, Copy.Compose.battery, keyboardType = KeyboardType.Number, ltr = true)
        Spacer(Modifier.height(8.dp))
        LansavanField(cycleCount.value, { cycleCount.value = ir.lansavan.app.moneyInputDigits(it) }, Copy.Compose.cycles, keyboardType = KeyboardType.Number, ltr = true)
        Spacer(Modifier.height(8.dp))
        LansavanField(regionCode.value, { regionCode.value = it }, Copy.Compose.partNumber, ltr = true)
      }
      Spacer(Modifier.height(12.dp))
      LansavanField(quantity.value, { quantity.value = ir.lansavan.app.moneyInputDigits(it) }, Copy.Compose.quantity, keyboardType = KeyboardType.Number, ltr = true)
      Spacer(Modifier.height(12.dp))
      SectionTitle(Copy.Compose.pricing)
      // The purchase price field shows only with write permission for it; otherwise purchase keeps
      // its loaded value, which is still sent.
      if (lastCapabilities.allowWritePurchasePrice) {
        LansavanField(purchase.value, { purchase.value = ir.lansavan.app.moneyInputDigits(it) }, Copy.Compose.purchase, keyboardType = KeyboardType.Number, hint = Copy.tomanHint, ltr = true, leadingThousands = true)
        Spacer(Modifier.height(8.dp))
      }
      LansavanField(wholesale.value, { wholesale.value = ir.lansavan.app.moneyInputDigits(it) }, Copy.Compose.wholesale, keyboardType = KeyboardType.Number, hint = Copy.tomanHint, ltr = true, leadingThousands = true)
      Spacer(Modifier.height(8.dp))
      if (lastCapabilities.allowWriteRetailPrice) {
        LansavanField(retail.value, { retail.value = ir.lansavan.app.moneyInputDigits(it) }, Copy.Compose.retail, keyboardType = KeyboardType.Number, hint = Copy.tomanHint, ltr = true, leadingThousands = true)
        Spacer(Modifier.height(8.dp))
      }
      smartHint.value?.let { hint -> Text(hint, color = LansavanColors.accent, fontSize = 12.sp, modifier = Modifier.padding(bottom = 8.dp)) }
      // The purchase-public toggle needs both the write and the hide capability.
      if (lastCapabilities.allowWritePurchasePrice && lastCapabilities.allowHidePurchasePrice) {
        Pill(Copy.Compose.purchasePublic, purchasePricePublic.value, onClick = { purchasePricePublic.value = !purchasePricePublic.value })
        Spacer(Modifier.height(8.dp))
      }
      if (lastCapabilities.allowHideWholesalePrice) {
        Pill(Copy.Compose.hideWholesale, wholesaleHidden.value, onClick = { wholesaleHidden.value = !wholesaleHidden.value })
        Spacer(Modifier.height(8.dp))
      }
      if (lastCapabilities.allowWriteRetailPrice && lastCapabilities.allowHideRetailPrice) {
        Pill(Copy.Compose.hideRetail, retailHidden.value, onClick = { retailHidden.value = !retailHidden.value })
        Spacer(Modifier.height(8.dp))
      }
      // Photo controls depend on the listing-photos capability; without it, existing image ids are
      // still kept and sent.
      if (lastCapabilities.allowListingPhotos) {
        Spacer(Modifier.height(12.dp))
        SectionTitle(Copy.Compose.photos)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          GhostButton(Copy.Compose.gallery, Modifier.weight(1f)) {
            galleryLauncher.launch(PickVisualMediaRequest(PickVisualMedia.ImageOnly))
          }
          GhostButton(Copy.Compose.camera, Modifier.weight(1f)) {
            permissionLauncher.launch(Manifest.permission.CAMERA)
          }
        }
        if (loading.value) {
          Text(Copy.loading, color = LansavanColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
        }
        // Server images draw first, then this session's local ones.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 8.dp)) {
          listingUrls.forEach { url ->
            AsyncImage(
              model = url,
              contentDescription = Copy.Compose.photos,
              modifier = Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)),
              contentScale = ContentScale.Crop,
            )
          }
          localPhotos.value.forEach { uri ->
            AsyncImage(
              model = uri,
              contentDescription = Copy.Compose.photos,
              modifier = Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)),
              contentScale = ContentScale.Crop,
            )
          }
        }
      }
      Spacer(Modifier.height(12.dp))
      LansavanField(notes.value, { notes.value = it }, Copy.Compose.notes, singleLine = false, minLines = 3)
      ErrorText(errorMessage.value)
    }
    Column(Modifier.padding(16.dp)) {
      // Disabled while an upload runs, so a save includes every upload that has finished; saving
      // only drives the spinner.
      GoldButton(
        if (item != null) Copy.MyProducts.save else Copy.Compose.submitInventory,
        enabled = hasShop && isComplete && !loading.value,
        loading = saving.value,
      ) {
        // Every state holder is passed whole so the save reads the current values at the time it
        // runs.
        onSaveClick(coroutineScope, repo, item, onClose, saving, errorMessage, pick, condition, quantity, wholesale, retail, purchase, purchasePricePublic, wholesaleHidden, retailHidden, warrantyType, warrantyMonths, registrationStatus, grade, batteryHealth, cycleCount, regionCode, notes, imageIds)
      }
    }
  }
}

// Gallery result: nothing happens when no image was picked, otherwise the image is handled in the background.
private fun onGalleryPicked(
    scope: CoroutineScope,
    context: Context,
    repository: LansavanRepository,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    imageIds: MutableState<List<String>>,
    localPhotos: MutableState<List<Uri>>,
    uri: Uri?,
) {
    if (uri == null) {
        return
    }
    // The upload gets the state holders and updates them itself inside this coroutine.
    scope.launch { uploadGalleryImage(context, uri, repository, loading, errorMessage, imageIds, localPhotos) }
}

// Camera result: the photo is only handled when the capture succeeded and a capture target exists.
private fun onCameraResult(
    scope: CoroutineScope,
    captureUri: MutableState<Uri?>,
    context: Context,
    repository: LansavanRepository,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    imageIds: MutableState<List<String>>,
    localPhotos: MutableState<List<Uri>>,
    success: Boolean,
) {
    // captureUri holds the target set by onCameraPermission just before the camera opened.
    val uri = captureUri.value
    if (success && uri != null) {
        scope.launch { uploadCameraImage(context, uri, repository, loading, errorMessage, imageIds, localPhotos) }
    }
}

// Once the camera permission is granted, a fresh capture target is created, remembered and the camera opened.
private fun onCameraPermission(
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    captureUri: MutableState<Uri?>,
    granted: Boolean,
) {
    if (granted) {
        // A new URI per capture gives each photo its own target file.
        val newUri = createCaptureUri(context)
        captureUri.value = newUri
        cameraLauncher.launch(newUri)
    }
}

// Saves the inventory item in the background with the current form state.
private fun onSaveClick(
    scope: CoroutineScope,
    repository: LansavanRepository,
    item: JsonObject?,
    onDone: () -> Unit,
    saving: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    pick: MutableState<PhonePick>,
    condition: MutableState<String>,
    quantity: MutableState<String>,
    wholesale: MutableState<String>,
    retail: MutableState<String>,
    purchase: MutableState<String>,
    purchasePricePublic: MutableState<Boolean>,
    wholesaleHidden: MutableState<Boolean>,
    retailHidden: MutableState<Boolean>,
    warrantyType: MutableState<String>,
    warrantyMonths: MutableState<String>,
    registrationStatus: MutableState<String>,
    grade: MutableState<String>,
    batteryHealth: MutableState<String>,
    cycleCount: MutableState<String>,
    regionCode: MutableState<String>,
    notes: MutableState<String>,
    imageIds: MutableState<List<String>>,
) {
    // The save runs in the screen's remembered scope, so it is cancelled if the screen leaves
    // composition before it ends.
    scope.launch {
        saveInventory(
            repository, item, onDone, saving, errorMessage, pick, condition, quantity, wholesale, retail, purchase, purchasePricePublic,
            wholesaleHidden, retailHidden, warrantyType, warrantyMonths, registrationStatus, grade, batteryHealth, cycleCount, regionCode, notes, imageIds
        )
    }
}

/**
 * Add or edit form for a buy request; an item with an "id" switches to edit mode and seeds the
 * fields. Each field keeps its MutableState holder, read and written by the UI through property
 * delegates and passed whole to submitBuyRequest.
 */
@Composable
fun BuyRequestScreen(
    repo: LansavanRepository,
    item: JsonObject? = null,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Edit mode depends only on the "id" field being present.
    val editId = item?.let { str(it, "id") }
    val isEdit = editId != null
    val pickState = remember(editId) { mutableStateOf(item?.let { phonePickFromItem(it) } ?: PhonePick()) }
    var pick by pickState
    // A null condition stands for any condition.
    val conditionState = remember(editId) { mutableStateOf(item?.let { str(it, "condition") }) }
    var condition by conditionState
    // Quantity defaults to 1, held as text for the field.
    val quantityState = remember(editId) { mutableStateOf((item?.let { int_(it, "quantity") } ?: 1).toString()) }
    var quantity by quantityState
    val maxPriceState = remember(editId) {
        mutableStateOf(item?.let { long_(it, "maxUnitPrice") }?.toString().orEmpty())
    }
    var maxPrice by maxPriceState
    val notesState = remember(editId) { mutableStateOf(item?.let { str(it, "notes") }.orEmpty()) }
    var notes by notesState
    // Loading and error are not keyed on editId, so they carry over if the edited request changes.
    val loadingState = remember { mutableStateOf(false) }
    val loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    Column(
        Modifier.fillMaxSize().background(LansavanColors.bg).imePadding(),
    ) {
        OverlayHeader(if (isEdit) Copy.MyRequests.edit else Copy.Compose.request, onClose)
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            // isListing false puts the shared picker in request mode; the model is not locked when
            // editing.
            PhonePicker(repo, isListing = false, value = pick, onChange = { pick = it })
            Spacer(Modifier.height(12.dp))
            SectionTitle(Copy.Compose.condition)
            // Pill 0 is "all" (no condition); the rest map to the condition codes in order.
            PillRow(
                listOf(Copy.all to (condition == null)) +
                    listOf("new", "used", "refurbished").map { conditionFa(it) to (condition == it) },
                onSelect = { i -> condition = listOf(null, "new", "used", "refurbished")[i] },
            )
            Spacer(Modifier.height(12.dp))
            // Only digits filtered by moneyInputDigits are kept.
            LansavanField(
                quantity,
                { quantity = moneyInputDigits(it) },
                Copy.Compose.quantity,
                keyboardType = KeyboardType.Number,
                ltr = true,
            )
            Spacer(Modifier.height(12.dp))
            LansavanField(
                maxPrice,
                { maxPrice = moneyInputDigits(it) },
                Copy.Compose.maxPrice,
                keyboardType = KeyboardType.Number,
                hint = Copy.tomanHint,
                ltr = true,
                leadingThousands = true,
            )
            Spacer(Modifier.height(12.dp))
            // Notes are multi-line with at most three visible lines.
            LansavanField(notes, { notes = it }, Copy.Compose.notes, singleLine = false, maxLines = 3)
            ErrorText(error)
        }
        Column(Modifier.padding(16.dp)) {
            // Enabled once a catalogue model is set or a custom name has at least two characters;
            // loading is passed to the button separately.
            GoldButton(
                if (isEdit) Copy.MyRequests.save else Copy.Compose.submitRequest,
                enabled = pick.modelId.isNotBlank() || pick.customName.length >= 2,
                loading = loading,
                onClick = {
                    scope.launch { submitBuyRequest(repo, isEdit, editId, onClose, loadingState, errorState, pickState, quantityState, maxPriceState, conditionState, notesState) }
                },
            )
        }
    }
}

// The catalogue, upload and save calls in the form the first picker and its handlers make them.
internal suspend fun LansavanRepository.brands(): List<JsonObject> = catalogBrands()

/** The brand's models, narrowed to those matching [q] once something is typed. */
internal suspend fun LansavanRepository.searchVariants(q: String, brandSlug: String?, brandName: String): List<JsonObject> =
  if (q.isBlank()) catalogModels(brandSlug ?: brandName) else catalogSearch(q).filter { brandSlug == null || str(it, "brandSlug") == brandSlug }

/** The model's detail, whose variants give the colour, storage and network options. */
internal suspend fun LansavanRepository.variantOptions(variantId: String): JsonObject = catalogModel(variantId)

/**
 * Entries of the "variants" array that are not objects are dropped; a missing array gives an empty
 * list.
 */
private fun JsonObject.optionVariants(): List<JsonObject> = arr("variants")?.mapNotNull { it as? JsonObject }.orEmpty()
/**
 * Distinct colour names in the order the variants list them.
 */
private fun JsonObject.colorValues(): List<String> = optionVariants().mapNotNull { str(it, "colorName") }.distinct()
/**
 * Each label is the first matching variant's colorNameFa, or the colour name itself; every label
 * computed is also written into pickColorLabels, which is what absolutePickColorLabel reads.
 */
private fun JsonObject.colorLabels(): List<String> = colorValues().map { c ->
  (optionVariants().firstOrNull { str(it, "colorName") == c }?.let { str(it, "colorNameFa") } ?: c).also { pickColorLabels[c] = it }
}
/**
 * Distinct storage sizes sorted ascending, e.g. variants with 256, 128 and 256 give [128, 256].
 */
private fun JsonObject.storageValues(): List<Int> = optionVariants().mapNotNull { int_(it, "storageGb") }.distinct().sorted()
/**
 * Networks come from specs.networks; non-primitive entries are dropped.
 */
private fun JsonObject.networkValues(): List<String> =
  obj("specs")?.arr("networks")?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()

/** Colour labels seen in the loaded options, by colour value. */
private val pickColorLabels = mutableMapOf<String, String>()

/** The display label of a colour value from the loaded options; the value itself when unknown. */
internal fun absolutePickColorLabel(repo: LansavanRepository, colorValue: String): String = pickColorLabels[colorValue] ?: colorValue

/** A catalogue row's variant id: "variantId" on variant rows, else its own id. */
internal fun variantId(variant: JsonObject): String = str(variant, "variantId") ?: str(variant, "id").orEmpty()

/**
 * Nullable-typed form of createCaptureUri for callers that stop on null.
 */
internal fun createImageUri(context: Context): Uri? = createCaptureUri(context)

/**
 * Turns any failure into the text shown in the form's error line.
 */
internal fun Throwable.toUiError(): String = userMessage()

/**
 * Wraps the uploaded file's id, which the forms append to imageIds.
 */
internal class UploadedImage(val id: String)

/**
 * The image is compressed before upload, and the returned string becomes the id.
 */
internal suspend fun LansavanRepository.uploadAppImage(context: Context, uri: Uri): UploadedImage =
  UploadedImage(uploadInventoryImage(compressImage(context, uri)))

/**
 * Update call named as submitInventory uses it, with the item id and the partial payload.
 */
internal suspend fun LansavanRepository.updateInventoryItem(id: String, payload: JsonObject) = updateInventory(id, payload)
