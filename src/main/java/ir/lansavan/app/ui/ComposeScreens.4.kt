package ir.lansavan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.conditionFa
import ir.lansavan.app.int_
import ir.lansavan.app.long_
import ir.lansavan.app.moneyInputDigits
import ir.lansavan.app.str
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Create form when item is null, edit form for that item's id otherwise.
 */
@Composable
fun BuyRequestScreen(
    repo: LansavanRepository,
    item: JsonObject? = null,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val editId = item?.let { str(it, "id") }
    val isEdit = editId != null
    // Keyed on editId so opening a different item rebuilds every field from it; with item null all
    // fields start from defaults.
    var pick by remember(editId) { mutableStateOf(item?.let { phonePickFromItem(it) } ?: PhonePick()) }
    // Null means the "all" pill is selected.
    var condition by remember(editId) { mutableStateOf(item?.let { str(it, "condition") }) }
    // Quantity is held as text and starts at "1" when the item has none.
    var quantity by remember(editId) { mutableStateOf((item?.let { int_(it, "quantity") } ?: 1).toString()) }
    var maxPrice by remember(editId) {
        mutableStateOf(item?.let { long_(it, "maxUnitPrice") }?.toString().orEmpty())
    }
    var notes by remember(editId) { mutableStateOf(item?.let { str(it, "notes") }.orEmpty()) }
    // Not keyed on editId, so a spinner or error survives a switch to another item.
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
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
            PhonePicker(repo, selling = false, pick = pick, onChange = { pick = it })
            Spacer(Modifier.height(12.dp))
            SectionTitle(Copy.Compose.condition)
            // Pill 0 is "all" (no condition); the rest map to the condition codes in order.
            PillRow(
                listOf(Copy.all to (condition == null)) +
                    listOf("new", "used", "refurbished").map { conditionFa(it) to (condition == it) },
                onSelect = { i -> condition = listOf(null, "new", "used", "refurbished")[i] },
            )
            Spacer(Modifier.height(12.dp))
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
            LansavanField(notes, { notes = it }, Copy.Compose.notes, singleLine = false, maxLines = 3)
            ErrorText(error)
        }
        Column(Modifier.padding(16.dp)) {
            // Enabled once a catalogue model is picked or the custom name has at least 2
            // characters.
            GoldButton(
                if (isEdit) Copy.MyRequests.save else Copy.Compose.submitRequest,
                enabled = pick.modelId.isNotBlank() || pick.customName.length >= 2,
                loading = loading,
                onClick = {
                    scope.launch {
                        loading = true
                        error = null
                        // Edit sends empty strings for a missing model id or condition where
                        // create sends null, so "all" reaches the patch as an empty condition.
                        val result = if (editId != null) {
                            repo.patchBuyRequest(
                                editId,
                                ir.lansavan.app.BuyRequestPatch(
                                    modelId = pick.modelId.takeIf { it.isNotBlank() }.orEmpty(),
                                    customModelName = pick.customName.takeIf { it.isNotBlank() }.orEmpty(),
                                    quantity = quantity.toIntOrNull() ?: 1,
                                    maxUnitPrice = maxPrice.toLongOrNull()?.takeIf { it > 0 },
                                    condition = condition.orEmpty(),
                                    notes = notes,
                                ),
                            )
                        } else {
                            repo.createBuyRequest(
                                ir.lansavan.app.NewBuyRequest(
                                    modelId = pick.modelId.takeIf { it.isNotBlank() },
                                    customModelName = pick.customName.takeIf { it.isNotBlank() }.orEmpty(),
                                    quantity = quantity.toIntOrNull() ?: 1,
                                    maxUnitPrice = maxPrice.toLongOrNull()?.takeIf { it > 0 },
                                    condition = condition,
                                    notes = notes.takeIf { it.isNotBlank() }.orEmpty(),
                                ),
                            )
                        }
                        // Loading is cleared before the result is read, so a failure leaves the
                        // form editable with the message shown; success closes the screen.
                        loading = false
                        result.onSuccess { onClose() }
                            .onFailure { error = it.message ?: Copy.Listings.failed }
                    }
                },
            )
        }
    }
}
