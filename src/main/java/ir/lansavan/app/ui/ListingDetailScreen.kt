/*
 * Shows one listing as a scrolling sheet built from the JSON passed in, with no fetch of its own:
 * a product card, a shop card, the buyer's action row and, when requested, a deal dialog. The
 * shared states link these parts. The action row receives dealOpen, the flag that shows the
 * dialog, along with busy and error. The dialog's confirm button receives the offer fields,
 * dealOpen and the note state shown under the cards. Because the sheet and the dialog read the
 * same error state, a message set by either appears in both places.
 */
package ir.lansavan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.conditionFa
import ir.lansavan.app.formatCount
import ir.lansavan.app.formatToman
import ir.lansavan.app.isFullyReserved
import ir.lansavan.app.listedQuantity
import ir.lansavan.app.listingImage
import ir.lansavan.app.listingPrice
import ir.lansavan.app.listingTitle
import ir.lansavan.app.obj
import ir.lansavan.app.registrationFa
import ir.lansavan.app.reservationMinutesLeft
import ir.lansavan.app.resolveUrl
import ir.lansavan.app.str
import ir.lansavan.app.variantLabel
import ir.lansavan.app.warrantyFa
import kotlinx.serialization.json.JsonObject

/** The listing sheet: the product, its shop, and the buyer's actions (message, deal request). */
@Composable
fun ListingDetailScreen(
    repository: LansavanRepository,
    item: JsonObject,
    onClose: () -> Unit,
    onOpenDealer: (String, String) -> Unit,
    onOpenThread: (String, String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val note = remember { mutableStateOf<String?>(null) }
    val dealOpen = remember { mutableStateOf(false) }
    // The deal starts out as an agreement to the listed price; the pills below switch it only when
    // counter offers are allowed.
    val agreeListed = remember { mutableStateOf(true) }
    val proposed = remember { mutableStateOf("") }
    val dealNotes = remember { mutableStateOf("") }
    // The shop object may be missing. The shop card then receives null, and the action row falls
    // back to the item's shopId and an empty object.
    val shop = item.obj("shop")
    Column(Modifier.fillMaxSize().background(LansavanColors.bg)) {
        OverlayHeader(listingTitle(item), onClose)
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            LuxuryCard {
                Kicker(Copy.Home.product)
                // The image is drawn only when resolveUrl yields a URL for the listing's image
                // against the API base.
                resolveUrl(repository.apiBase(), listingImage(item))?.let {
                    AsyncImage(it, null, Modifier.fillMaxWidth().height(200.dp).padding(top = 8.dp).clip(UiTokens.radiusMd), contentScale = ContentScale.Crop)
                }
                Text(listingTitle(item), color = LansavanColors.fg, fontSize = 18.sp, modifier = Modifier.padding(top = 8.dp))
                LtrText(formatToman(listingPrice(item)), LansavanColors.accent, 17.sp, Modifier.padding(vertical = 4.dp))
                // Reserved units free when their hold ends; the minutes left are shown while one runs.
                val minutes = reservationMinutesLeft(item)
                Text(
                    when {
                        // Full reservation is checked first, so it wins over a running hold. For
                        // example, a fully reserved listing with 12 minutes left shows the
                        // fully-reserved text in the danger colour.
                        isFullyReserved(item) -> Copy.Home.fullyReserved
                        // The minutes left replace the %s in the copy; without a hold, the listed
                        // quantity is shown as available.
                        minutes != null -> Copy.Home.reservedUntil.replace("%s", formatCount(minutes))
                        else -> "${Copy.Home.available} ${formatCount(listedQuantity(item))}"
                    },
                    color = if (minutes != null) LansavanColors.danger else LansavanColors.live,
                    fontSize = 13.sp,
                )
                // Variant, warranty and registration rows appear only when present. Condition is
                // always shown, and conditionFa receives null when the field is missing.
                item.obj("variant")?.let { SpecRow(Copy.Home.specs, variantLabel(it)) }
                SpecRow(Copy.Compose.condition, conditionFa(item.str("condition")))
                item.str("warrantyType")?.let { SpecRow(Copy.Compose.warranty, warrantyFa(it)) }
                item.str("registrationStatus")?.let { SpecRow(Copy.Compose.registration, registrationFa(it)) }
            }
            LuxuryCard {
                Kicker(Copy.Home.shop)
                // The slug comes from the shop content, and the name from the shop or an empty
                // string.
                LuxuryCardContent(shop, repository) { slug -> onOpenDealer(slug, shop?.str("name").orEmpty()) }
            }
            ErrorText(error.value)
            note.value?.let { Text(it, color = LansavanColors.live, fontSize = 14.sp) }
            // The shop id is taken from the nested shop first, then from the listing's own shopId.
            // An empty JsonObject stands in for a missing shop, so the row always gets an object.
            ListingDetailRowContent(
                shop?.str("id") ?: item.str("shopId"), scope, repository, item.str("id"), onOpenThread,
                shop ?: JsonObject(emptyMap()), busy, error, dealOpen,
            )
        }
    }
    if (dealOpen.value) {
        // Read from the repository's last capabilities at each composition; nothing is fetched
        // here.
        val counter = repository.lastCapabilities.allowCounterOffer
        AlertDialog(
            onDismissRequest = { dealOpen.value = false },
            title = { Text(Copy.Home.deal) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // An offer of another price is possible only when counter offers are allowed.
                    if (counter) {
                        // Pill index 0 sets the agreement to the listed price, and index 1 sets a
                        // counter price.
                        PillRow(listOf(Copy.Home.agreeListed to agreeListed.value, Copy.Home.counterPrice to !agreeListed.value), { agreeListed.value = it == 0 })
                        if (!agreeListed.value) {
                            // The proposed price field is shown only for a counter price; it takes
                            // a number keyboard and groups thousands.
                            LansavanField(proposed.value, { proposed.value = it }, Copy.Home.proposedPrice, keyboardType = KeyboardType.Number, leadingThousands = true)
                        }
                    }
                    // The notes are optional and shown in every case.
                    LansavanField(dealNotes.value, { dealNotes.value = it }, Copy.Home.dealNotes, singleLine = false, minLines = 2, optional = true)
                    ErrorText(error.value)
                }
            },
            confirmButton = { ListingDetailTextButton(item.str("id"), scope, repository, busy, error, agreeListed, proposed, dealNotes, dealOpen, note) },
            dismissButton = { TextButton(onClick = { dealOpen.value = false }) { Text(Copy.cancel) } },
        )
    }
}
