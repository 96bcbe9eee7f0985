package ir.lansavan.app.ui

import android.Manifest
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.activity.result.contract.ActivityResultContracts.TakePicture
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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

@Composable
private fun PhonePicker(
  repo: LansavanRepository,
  enabled: Boolean,
  value: PhonePick,
  onChange: (PhonePick) -> Unit,
  editMode: Boolean = false,
) {
  val search = remember { mutableStateOf("") }
  val brands = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
  val variants = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
  val colorValues = remember { mutableStateOf<List<String>>(emptyList()) }
  val colorLabels = remember { mutableStateOf<List<String>>(emptyList()) }
  val storage = remember { mutableStateOf<List<Int>>(emptyList()) }
  val networks = remember { mutableStateOf<List<String>>(emptyList()) }
  val coroutineScope = rememberCoroutineScope()
  suspend fun reloadVariants(brandSlug: String?, brandName: String) {
    // A blank brand name fetches nothing, so the initial call with "" leaves the variant list as
    // it is until a brand is chosen.
    if (brandName.isNotBlank()) variants.value = repo.searchVariants(search.value, brandSlug, brandName)
  }

  suspend fun reloadOptions(variantId: String) {
    val opts = repo.variantOptions(variantId)
    colorValues.value = opts.colorValues()
    colorLabels.value = opts.colorLabels()
    storage.value = opts.storageValues()
    networks.value = opts.networkValues()
    // Keep each current choice if the new variant still offers it, otherwise fall back to the
    // first option. For example, a stored 256 with options [128, 512] becomes 128; with an empty
    // list it becomes null.
    val next = value.copy(
      colorValue = value.colorValue?.takeIf { it in colorValues.value } ?: colorValues.value.firstOrNull(),
      colorName = value.colorName?.takeIf { it in colorValues.value } ?: colorValues.value.firstOrNull(),
      storageGb = value.storageGb?.takeIf { it in storage.value } ?: storage.value.firstOrNull(),
      network = value.network?.takeIf { it in networks.value } ?: networks.value.firstOrNull(),
      colorLabel = colorValues.value.firstOrNull()?.let { absolutePickColorLabel(repo, it) } ?: value.colorLabel,
    )
    // Report only a real change, so reloading options for an unchanged pick does not write state
    // back to the caller.
    if (next != value) onChange(next)
  }

  // Runs once when the picker enters composition. An item being edited with a known variant loads
  // its options; otherwise the variant list path is taken.
  LaunchedEffect(Unit) {
    brands.value = repo.brands()
    if (editMode && value.variantId != null) reloadOptions(value.variantId)
    else reloadVariants(null, "")
  }
  // Returning here still leaves the effect above registered, so brands load even while the picker
  // is hidden.
  if (!enabled) return
  Text(
    Copy.Compose.phone,
    color = LansavanColors.accent,
    fontWeight = FontWeight.Bold,
    fontSize = 14.sp,
    modifier = Modifier.padding(bottom = 8.dp),
  )
  // When editing an existing variant, the model is shown read-only and only color, storage and
  // network can change.
  if (editMode && value.variantId != null) {
    StatCard(
      Copy.MyProducts.editLocked,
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
    if (storage.value.isNotEmpty()) {
      Spacer(Modifier.height(8.dp))
      SectionTitle(Copy.Compose.storage)
      PillRow(
        selected = storage.value.indexOf(value.storageGb),
        items = storage.value.map { "${it}GB" to (it == value.storageGb) },
        onSelect = { i -> onChange(value.copy(storageGb = storage.value[i])) },
      )
    }
    if (networks.value.isNotEmpty()) {
      Spacer(Modifier.height(8.dp))
      SectionTitle(Copy.Compose.network)
      PillRow(
        selected = networks.value.indexOf(value.network),
        items = networks.value.map { network -> (networkFa(network).ifBlank { network }) to (network == value.network) },
        onSelect = { i -> onChange(value.copy(network = networks.value[i])) },
      )
    }
    return
  }
  if (value.brandName.isNotBlank()) {
    Text(
      "${value.brandName} › ${value.variantName ?: "-"}",
      color = LansavanColors.accent,
      fontSize = 13.sp,
      modifier = Modifier.padding(bottom = 6.dp),
    )
  }
  SectionTitle(Copy.Compose.pickBrand)
  PillRow(
    selected = brands.value.indexOfFirst { (str(it, "slug") ?: str(it, "_id")) == value.brandSlug },
    items = brands.value.map { str(it, "nameFa").ifBlank { str(it, "nameEn") } to (((str(it, "slug") ?: str(it, "_id")) == value.brandSlug)) },
    onSelect = { i ->
      val b = brands.value[i]
      val slug = str(b, "slug") ?: str(b, "_id")
      val fa = str(b, "nameFa").ifBlank { str(b, "nameEn") }
      onChange(PhonePick(brandSlug = slug, brandName = fa))
      coroutineScope.launch {
        reloadVariants(slug, fa)
      }
    },
  )
  Spacer(Modifier.height(8.dp))
  LansavanField(
    search.value,
    { search.value = it },
    Copy.Compose.searchPlaceholder,
  )
  Spacer(Modifier.height(6.dp))
  // "No results" appears only after a brand is chosen. Before that an empty list shows nothing.
  if (variants.value.isEmpty() && value.brandSlug != null) {
    Text(Copy.Compose.noResults, color = LansavanColors.muted, fontSize = 12.sp)
  } else {
    // At most six matching variants are listed.
    variants.value.take(6).forEach { variant ->
      Text(
        "✓ ${str(variant, "nameFa").ifBlank { str(variant, "nameEn") }}",
        color = LansavanColors.accent,
        fontSize = 13.sp,
        modifier = Modifier
          .fillMaxWidth()
          .clickable {
            val id = variantId(variant)
            val name = str(variant, "nameFa").ifBlank { str(variant, "nameEn") }
            coroutineScope.launch {
              // Clear the old variant's name, storage and network first, so reloadOptions picks
              // defaults from the new variant instead of keeping values it may not offer.
              onChange(value.copy(variantId = id, variantName = name, colorName = null, storageGb = null, network = null))
              reloadOptions(id)
              // The search text is cleared only after options have loaded, so the list stays
              // visible until the reload finishes.
              search.value = ""
            }
          }
          .padding(vertical = 4.dp),
      )
    }
  }
  // The "other" brand has no catalogue variant, so the name is typed in and sent as nameFa on
  // create.
  if (value.brandSlug == "other") {
    Spacer(Modifier.height(8.dp))
    LansavanField(value.customName, { onChange(value.copy(customName = it)) }, Copy.Compose.customNamePlaceholder)
  }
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
 * Builds the picker state from a saved item. variantId falls back to productId, and color value
 * and name fall back to each other. A brand name is filled only for "apple"; for other brands it
 * stays blank.
 */
private fun phonePickFromItem(item: JsonObject): PhonePick {
  val brandSlug = str(item, "brandSlug")
  return PhonePick(
    brandSlug = brandSlug,
    brandName = if (brandSlug == "apple") "اپل" else "",
    variantId = str(item, "variantId").ifBlank { str(item, "productId") },
    variantName = str(item, "nameFa").ifBlank { str(item, "nameEn") },
    colorValue = str(item, "colorValue").ifBlank { str(item, "colorName") }.ifBlank { null },
    colorName = str(item, "colorName").ifBlank { str(item, "colorValue") }.ifBlank { null },
    colorLabel = str(item, "colorLabel").ifBlank { str(item, "colorName") }.ifBlank { str(item, "colorValue") }.ifBlank { null },
    storageGb = int_(item, "storageGb"),
    network = str(item, "network").ifBlank { null },
  )
}

/**
 * A null URI means the user closed the picker. The file id and the local URI are appended together
 * and only after a successful upload, so both lists grow in step.
 */
private fun handleGalleryResult(scope: kotlinx.coroutines.CoroutineScope, context: android.content.Context, repo: LansavanRepository, loading: MutableState<Boolean>, errorMessage: MutableState<String?>, imageIds: MutableState<List<String>>, localPhotos: MutableState<List<Uri>>, uri: Uri?) {
  if (uri == null) return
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

private fun handleCameraResult(scope: kotlinx.coroutines.CoroutineScope, cameraError: MutableState<String?>, context: android.content.Context, repo: LansavanRepository, loading: MutableState<Boolean>, errorMessage: MutableState<String?>, imageIds: MutableState<List<String>>, localPhotos: MutableState<List<Uri>>, success: Boolean) {
  // The camera result only carries a success flag, so the file URI comes from the string stored
  // before launch. With no pending URI, or when capture failed or was cancelled, nothing is
  // uploaded.
  val uri = cameraError.value?.let { android.net.Uri.parse(it) } ?: return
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

private fun handleCameraPermission(context: android.content.Context, cameraLauncher: androidx.activity.result.ActivityResultLauncher<android.net.Uri>, cameraError: MutableState<String?>, granted: Boolean) {
  // A denied camera permission just returns and shows no message.
  if (!granted) {
    return
  }
  // If no image URI can be created, the camera is not launched and no pending URI is stored.
  val uri = createImageUri(context) ?: return
  // Store the target URI before launching the camera, because the TakePicture callback receives
  // only a Boolean and must read it back from this state.
  cameraError.value = uri.toString()
  cameraLauncher.launch(uri)
}

private fun submitInventory(scope: kotlinx.coroutines.CoroutineScope, repo: LansavanRepository, item: JsonObject?, onClose: () -> Unit, saving: MutableState<Boolean>, errorMessage: MutableState<String?>, pick: MutableState<PhonePick>, condition: MutableState<String>, quantity: MutableState<String>, wholesale: MutableState<String>, retail: MutableState<String>, purchase: MutableState<String>, purchasePricePublic: MutableState<Boolean>, wholesaleHidden: MutableState<Boolean>, retailHidden: MutableState<Boolean>, warrantyType: MutableState<String>, warrantyMonths: MutableState<String>, registrationStatus: MutableState<String>, grade: MutableState<String>, batteryHealth: MutableState<String>, cycleCount: MutableState<String>, regionCode: MutableState<String>, notes: MutableState<String>, imageIds: MutableState<List<String>>) {
  // A null item means a new listing is created; otherwise the existing item is updated with a
  // smaller set of fields.
  if (item == null) {
    scope.launch {
      saving.value = true
      errorMessage.value = null
      try {
        val payload = buildJsonObject {
          if (pick.value.brandSlug == "other") {
            put("brandSlug", pick.value.brandSlug ?: "other")
            put("nameFa", pick.value.customName)
            // Custom "other" phones get defaults when a field is unset: 128 GB, "Black" and
            // "unlocked".
            put("storageGb", pick.value.storageGb ?: 128)
            put("colorName", pick.value.colorName ?: "Black")
            put("network", pick.value.network ?: "unlocked")
          } else {
            put("variantId", pick.value.variantId ?: "")
          }
          put("condition", condition.value)
          // Empty or non-numeric quantity is sent as 1.
          put("quantity", quantity.value.toIntOrNull() ?: 1)
          // Blank prices are left out. A non-blank value that does not fit in a Long makes toLong
          // throw, and the catch below shows that as an error instead of saving.
          wholesale.value.takeIf(String::isNotBlank)?.let { put("wholesalePrice", it.toLong()) }
          purchase.value.takeIf(String::isNotBlank)?.let { put("purchasePrice", it.toLong()) }
          put("purchasePricePublic", purchasePricePublic.value)
          put("wholesaleTeamOnly", wholesaleHidden.value)
          retail.value.takeIf(String::isNotBlank)?.let { put("retailPrice", it.toLong()) }
          // The form stores "hidden", while the payload expects visibility, so the flag is
          // inverted.
          put("retailVisible", !retailHidden.value)
          put("warrantyType", warrantyType.value)
          warrantyMonths.value.toIntOrNull()?.let { put("warrantyMonths", it) }
          put("registrationStatus", registrationStatus.value)
          put("grade", grade.value)
          batteryHealth.value.toIntOrNull()?.let { put("batteryHealth", it) }
          cycleCount.value.toIntOrNull()?.let { put("cycleCount", it) }
          put("regionCode", regionCode.value)
          put("notes", notes.value)
          put("imageIds", kotlinx.serialization.json.buildJsonArray {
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
  // The item id is read from "id", then "_id". If both are missing, the update call is skipped but
  // the screen still closes.
  val itemId = str(item, "id") ?: str(item, "_id")
  scope.launch {
    saving.value = true
    errorMessage.value = null
    try {
      val payload = buildJsonObject {
        // On update, blank wholesale and retail prices are sent as 0 rather than left out, and
        // condition, grade, warranty and device details are not sent.
        put("quantityAvailable", quantity.value.toIntOrNull() ?: 1)
        put("wholesalePrice", wholesale.value.toLongOrNull() ?: 0L)
        purchase.value.takeIf(String::isNotBlank)?.let { put("purchasePrice", it.toLong()) }
        put("purchasePricePublic", purchasePricePublic.value)
        put("wholesaleTeamOnly", wholesaleHidden.value)
        put("retailPrice", retail.value.toLongOrNull() ?: 0L)
        put("retailVisible", !retailHidden.value)
        put("notes", notes.value)
        put("imageIds", kotlinx.serialization.json.buildJsonArray {
          imageIds.value.forEach { add(kotlinx.serialization.json.JsonPrimitive(it)) }
        })
      }
      if (itemId != null) repo.updateInventoryItem(itemId, payload)
      onClose()
    } catch (e: Throwable) {
      errorMessage.value = e.toUiError()
    } finally {
      saving.value = false
    }
  }
}

@Composable
fun AddInventoryScreen(repo: LansavanRepository, hasShop: Boolean, item: JsonObject? = null, onClose: () -> Unit) {
  val coroutineScope = rememberCoroutineScope()
  val context = LocalContext.current
  // itemId keys the remembered fields below, so opening a different item resets the whole form.
  val itemId = item?.let { it.str("id") }
  val pricing = item?.let { it.obj("pricing") }
  val usedDetails = item?.let { it.obj("usedDetails") }
  val pick = remember(itemId) { mutableStateOf(item?.let(::phonePickFromItem) ?: PhonePick()) }
  val condition = remember(itemId) { mutableStateOf(item?.str("condition") ?: "new") }
  val grade = remember(itemId) { mutableStateOf(item?.str("grade") ?: "a") }
  val warrantyType = remember(itemId) { mutableStateOf(item?.str("warrantyType") ?: "none") }
  val warrantyMonths = remember(itemId) { mutableStateOf(item?.int_("warrantyMonths")?.toString().orEmpty()) }
  val registrationStatus = remember(itemId) { mutableStateOf(item?.str("registrationStatus") ?: "unknown") }
  // The editable quantity starts from quantityTotal, then quantityAvailable, then 1.
  val quantity = remember(itemId) { mutableStateOf((item?.int_("quantityTotal") ?: item?.int_("quantityAvailable") ?: 1).toString()) }
  val wholesale = remember(itemId) { mutableStateOf(pricing?.long_("wholesalePrice")?.toString().orEmpty()) }
  val retail = remember(itemId) { mutableStateOf(pricing?.long_("retailPrice")?.toString().orEmpty()) }
  val purchase = remember(itemId) { mutableStateOf(pricing?.long_("purchasePrice")?.toString().orEmpty()) }
  val purchasePricePublic = remember(itemId) { mutableStateOf(item?.bool("purchasePricePublic") ?: false) }
  // Wholesale counts as hidden only when visibility is exactly "hidden".
  val wholesaleHidden = remember(itemId) { mutableStateOf(item?.str("wholesaleVisibility") == "hidden") }
  // Retail counts as hidden only when retailPricePublic is explicitly false; a missing flag leaves
  // it shown.
  val retailHidden = remember(itemId) { mutableStateOf(item?.bool("retailPricePublic") == false) }
  val lastCapabilities = repo.lastCapabilities
  val smartHint = remember { mutableStateOf<String?>(null) }
  val batteryHealth = remember(itemId) { mutableStateOf(usedDetails?.int_("batteryHealth")?.toString().orEmpty()) }
  val cycleCount = remember(itemId) { mutableStateOf(usedDetails?.int_("cycleCount")?.toString().orEmpty()) }
  val regionCode = remember(itemId) { mutableStateOf(item?.str("regionCode").orEmpty()) }
  val notes = remember(itemId) { mutableStateOf(item?.str("notes").orEmpty()) }
  // Existing images keep their fileId. Entries that are not objects, or that have no fileId, are
  // dropped.
  val imageIds = remember(itemId) { mutableStateOf((item?.arr("images")?.mapNotNull { (it as? JsonObject)?.str("fileId") }.orEmpty())) }
  val localPhotos = remember(itemId) { mutableStateOf(emptyList<Uri>()) }
  // Saved image URLs are resolved once per item. New uploads appear separately through
  // localPhotos.
  val listingUrls = remember(itemId) { (item?.listingImages().orEmpty()).mapNotNull { url -> ir.lansavan.app.resolveUrl(repo.apiBase(), url) } }
  val saving = remember { mutableStateOf(false) }
  val loading = remember { mutableStateOf(false) }
  val errorMessage = remember { mutableStateOf<String?>(null) }
  // Holds the pending camera capture URI as a string.
  val cameraError = remember { mutableStateOf<String?>(null) }
  // Restarts whenever the variant or the smart-pricing capability changes, cancelling any hint
  // request still running for the previous variant.
  LaunchedEffect(pick.value.variantId, lastCapabilities.allowSmartPricing) {
    val v = pick.value.variantId
    if (!lastCapabilities.allowSmartPricing || v.isNullOrBlank()) {
      smartHint.value = null
      return@LaunchedEffect
    }
    // A failed hint request shows the "no price" hint instead of an error, so pricing stays
    // usable.
    smartHint.value = try {
      val p = repo.priceHint(v)
      if (p != null) String.format(Copy.Compose.smartPrice, formatCount(p)) else Copy.Compose.smartPriceNone
    } catch (_: Throwable) {
      Copy.Compose.smartPriceNone
    }
  }

  val galleryLauncher = rememberLauncherForActivityResult(PickVisualMedia()) { handleGalleryResult(coroutineScope, context, repo, loading, errorMessage, imageIds, localPhotos, it) }
  val cameraLauncher = rememberLauncherForActivityResult(TakePicture()) {
    handleCameraResult(coroutineScope, cameraError, context, repo, loading, errorMessage, imageIds, localPhotos, it)
  }
  val permissionLauncher = rememberLauncherForActivityResult(RequestPermission()) { granted ->
    handleCameraPermission(context, cameraLauncher, cameraError, granted)
  }

  // Apple is detected by slug or by the Persian or English brand name, because items loaded for
  // editing may carry only one of them.
  val isApple = pick.value.brandSlug == "apple" ||
    pick.value.brandName.contains("اپل") ||
    pick.value.brandName.contains("Apple", ignoreCase = true)
  // An "other" phone needs a name of at least two characters plus storage, color and network.
  // Catalogue phones need only a variant.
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
      PhonePicker(repo, enabled = true, value = pick.value, onChange = { pick.value = it }, editMode = item != null)
      Spacer(Modifier.height(16.dp))
      SectionTitle(Copy.Compose.condition)
      val conditions = listOf("new", "open_box", "used", "refurbished")
      PillRow(conditions.map { conditionFa(it) to (condition.value == it) }, { condition.value = conditions[it] })
      // Grade is asked only for non-new conditions, but its current value is still sent on create.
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
        LansavanField(warrantyMonths.value, { warrantyMonths.value = ir.lansavan.app.moneyInputDigits(it) }, Copy.Compose.warrantyMonths, keyboardType = KeyboardType.Number, ltr = true)
      }
      Spacer(Modifier.height(12.dp))
      SectionTitle(Copy.Compose.registration)
      val registrations = listOf("unknown", "registered", "unregistered")
      PillRow(registrations.map { registrationFa(it) to (registrationStatus.value == it) }, { registrationStatus.value = registrations[it] })
      if (isApple) {
        Spacer(Modifier.height(12.dp))
        // Battery health is limited to three digits, enough for values up to 100.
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
      if (lastCapabilities.allowWritePurchasePrice) {
        // The purchase price field is shown only with write permission. Its toggle below also
        // needs permission to hide it.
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
      // Saving is disabled while a photo uploads, so imageIds holds every finished upload when the
      // payload is built.
      GoldButton(
        if (item != null) Copy.MyProducts.save else Copy.Compose.submitInventory,
        enabled = hasShop && isComplete && !loading.value,
        loading = saving.value,
      ) {
        submitInventory(coroutineScope, repo, item, onClose, saving, errorMessage, pick, condition, quantity, wholesale, retail, purchase, purchasePricePublic, wholesaleHidden, retailHidden, warrantyType, warrantyMonths, registrationStatus, grade, batteryHealth, cycleCount, regionCode, notes, imageIds)
      }
    }
  }
}
