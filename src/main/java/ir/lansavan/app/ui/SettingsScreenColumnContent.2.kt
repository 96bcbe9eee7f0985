package ir.lansavan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.PlatformCapabilities
import ir.lansavan.app.bool
import ir.lansavan.app.cityLabel
import ir.lansavan.app.normalizeIranMobile
import ir.lansavan.app.num
import ir.lansavan.app.shopTypeFa
import ir.lansavan.app.str

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Body of the shop settings card: shop details, branches, role, transfer and close actions,
// each section shown according to the platform capabilities.
internal class SettingsScreenColumnContent(
    private val filteredCities: List<JsonObject>,
    private val scope: CoroutineScope,
    private val repository: LansavanRepository,
    private val onCreateShop: () -> Unit,
    private val shopName: MutableState<String>,
    private val types: List<String>,
    private val shopType: MutableState<String>,
    private val cityQuery: MutableState<String>,
    private val cityId: MutableState<String?>,
    private val cities: MutableState<List<JsonObject>>,
    private val shopLat: MutableState<Double?>,
    private val shopLng: MutableState<Double?>,
    private val locationError: MutableState<String?>,
    private val shopAddress: MutableState<String>,
    private val shopDescription: MutableState<String>,
    private val secondaryPhone: MutableState<String>,
    private val landline: MutableState<String>,
    private val telegram: MutableState<String>,
    private val instagram: MutableState<String>,
    private val email: MutableState<String>,
    private val caps: MutableState<PlatformCapabilities>,
    private val shopSaving: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val saved: MutableState<Boolean>,
    private val branchName: MutableState<String>,
    private val branches: MutableState<List<JsonObject>>,
    private val role: MutableState<String>,
    private val transferPhone: MutableState<String>,
    private val confirmClose: MutableState<Boolean>
) : @Composable ColumnScope.() -> Unit {
    private val gap = 12.dp
    private val smallGap = 8.dp
    @Composable
    override fun invoke(columnScope: ColumnScope): Unit {
        LansavanField(
            value = shopName.value,
            onValueChange = { shopName.value = it },
            label = Copy.Onboarding.shopName
        )
        Spacer(Modifier.height(gap))
        Text(Copy.Onboarding.shopType, color = LansavanColors.muted, fontSize = 12.sp)
        Row(
            Modifier.padding(top = smallGap),
            horizontalArrangement = Arrangement.spacedBy(smallGap),
            verticalAlignment = Alignment.Top
        ) {
            for (type in types) {
                Pill(shopTypeFa(type), shopType.value == type) {
                    shopType.value = type
                }
            }
        }
        Spacer(Modifier.height(gap))
        LansavanField(
            value = cityQuery.value,
            onValueChange = { next ->
                cityQuery.value = next
                // Typing away from the selected city's label drops the selection.
                if (cityId.value != null) {
                    // The city list is searched for the selected id so the typed text can be
                    // compared against that city's own label; any edit that makes the text differ
                    // clears the selection.
                    val matchedCity = cities.value.firstOrNull { str(it, "id") == cityId.value }
                    if (next != cityLabel(matchedCity)) {
                        cityId.value = null
                    }
                }
            },
            label = Copy.Onboarding.city
        )
        // Chips appear only while no city is selected and the filtered list has entries, so
        // picking a chip, which sets cityId, hides the whole row.
        if (cityId.value == null && filteredCities.isNotEmpty()) {
            FlowRow(
                Modifier.padding(top = smallGap),
                horizontalArrangement = Arrangement.spacedBy(smallGap),
                verticalArrangement = Arrangement.spacedBy(smallGap)
            ) {
                CityChips(
                    filteredCities = filteredCities,
                    cityId = cityId,
                    cityQuery = cityQuery
                )
            }
        }
        Spacer(Modifier.height(gap))
        // Both coordinates are looked up by the same cityId, so they always come from the same
        // city entry and give the picker a fallback centre.
        ShopLocationPicker(
            lat = shopLat.value,
            lng = shopLng.value,
            errorText = locationError.value,
            cityLat = cities.value.firstOrNull { str(it, "id") == cityId.value }?.let { num(it, "lat") },
            cityLng = cities.value.firstOrNull { str(it, "id") == cityId.value }?.let { num(it, "lng") },
            onChange = { newLat, newLng ->
                shopLat.value = newLat
                shopLng.value = newLng
                locationError.value = null
            }
        )
        Spacer(Modifier.height(gap))
        LansavanField(
            value = shopAddress.value,
            onValueChange = { shopAddress.value = it },
            label = Copy.Settings.shopAddress,
            singleLine = false,
            minLines = 2
        )
        Spacer(Modifier.height(smallGap))
        LansavanField(
            value = shopDescription.value,
            onValueChange = { shopDescription.value = it },
            label = Copy.Onboarding.description,
            singleLine = false,
            minLines = 3
        )
        Spacer(Modifier.height(smallGap))
        LansavanField(
            value = secondaryPhone.value,
            onValueChange = { secondaryPhone.value = it },
            label = Copy.Onboarding.secondaryPhone,
            keyboardType = KeyboardType.Phone,
            optional = true
        )
        Spacer(Modifier.height(smallGap))
        LansavanField(
            value = landline.value,
            onValueChange = { landline.value = it },
            label = Copy.Onboarding.landline,
            keyboardType = KeyboardType.Phone,
            optional = true
        )
        Spacer(Modifier.height(smallGap))
        LansavanField(
            value = telegram.value,
            onValueChange = { telegram.value = it },
            label = Copy.Onboarding.telegram,
            optional = true
        )
        Spacer(Modifier.height(smallGap))
        LansavanField(
            value = instagram.value,
            onValueChange = { instagram.value = it },
            label = Copy.Onboarding.instagram,
            optional = true
        )
        Spacer(Modifier.height(smallGap))
        LansavanField(
            value = email.value,
            onValueChange = { email.value = it },
            label = Copy.Settings.email,
            keyboardType = KeyboardType.Email,
            optional = true
        )
        Spacer(Modifier.height(smallGap))
        if (caps.value.allowEditShop) {
            GoldButton(
                text = Copy.save,
                loading = shopSaving.value,
                onClick = {
                    val lat = shopLat.value
                    val lng = shopLng.value
                    if (lat == null || lng == null) {
                        error.value = Copy.Onboarding.locationRequired
                        return@GoldButton
                    }
                    scope.launch {
                        saveShop(
                            repository = repository,
                            shopSaving = shopSaving,
                            error = error,
                            email = email,
                            shopName = shopName,
                            shopType = shopType,
                            cityId = cityId,
                            shopAddress = shopAddress,
                            shopDescription = shopDescription,
                            secondaryPhone = secondaryPhone,
                            landline = landline,
                            telegram = telegram,
                            instagram = instagram,
                            shopLat = shopLat,
                            shopLng = shopLng,
                            saved = saved
                        )
                    }
                }
            )
        }
        if (caps.value.allowCreateBranch) {
            Spacer(Modifier.height(16.dp))
            LansavanField(
                value = branchName.value,
                onValueChange = { branchName.value = it },
                label = Copy.Settings.branchName
            )
            Spacer(Modifier.height(smallGap))
            GhostButton(
                text = Copy.Settings.addBranch,
                enabled = branchName.value.trim().length >= 2,
                loading = shopSaving.value,
                onClick = {
                    scope.launch {
                        addBranch(
                            repository = repository,
                            shopSaving = shopSaving,
                            error = error,
                            branchName = branchName,
                            branches = branches,
                            saved = saved
                        )
                    }
                }
            )
        }
        // Entries without an id or a name are skipped without a row, so a branch missing either
        // field can't be shown or deleted here.
        for (branch in branches.value) {
            val id = str(branch, "id") ?: continue
            val branchLabel = str(branch, "name") ?: continue
            // Only an explicit true counts; a missing or null isDefault is treated as a normal
            // branch.
            val isDefault = bool(branch, "isDefault") == true
            Spacer(Modifier.height(smallGap))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                val title = if (isDefault) "$branchLabel · ${Copy.Settings.defaultBranch}" else branchLabel
                Text(title, Modifier.weight(1f), color = LansavanColors.fg, fontSize = 13.sp)
                // The default branch never gets a delete button, even when deleting branches is
                // allowed.
                if (caps.value.allowDeleteBranch && !isDefault) {
                    GhostButton(
                        text = Copy.Settings.deleteBranch,
                        onClick = {
                            scope.launch {
                                deleteBranch(
                                    repository = repository,
                                    branchId = id,
                                    branches = branches,
                                    saved = saved,
                                    error = error
                                )
                            }
                        }
                    )
                }
            }
        }
        // Both capabilities are required; allowing shop creation alone does not show this button.
        if (caps.value.allowMultipleShops && caps.value.allowCreateShop) {
            Spacer(Modifier.height(gap))
            GhostButton(Copy.Settings.createAnotherShop, onClick = onCreateShop)
        }
        if (caps.value.allowChangeRole) {
            Spacer(Modifier.height(16.dp))
            Text(Copy.Settings.changeRole, color = LansavanColors.muted, fontSize = 12.sp)
            // roleValues and roleLabels are matched by position, so both lists must keep the same
            // length and order when a role is added or moved.
            val roleValues = listOf("dealer", "store_manager", "branch_manager", "wholesaler", "importer")
            val roleLabels = listOf(
                Copy.Settings.roleDealer,
                Copy.Settings.roleStoreManager,
                Copy.Settings.roleBranchManager,
                Copy.Settings.roleWholesaler,
                Copy.Settings.roleImporter
            )
            // FlowRow wraps the five role chips onto extra lines on narrow screens instead of
            // clipping them.
            FlowRow(
                Modifier.padding(top = smallGap),
                horizontalArrangement = Arrangement.spacedBy(smallGap),
                verticalArrangement = Arrangement.spacedBy(smallGap)
            ) {
                RoleChips(
                    roleValues = roleValues,
                    roleLabels = roleLabels,
                    role = role
                )
            }
            Spacer(Modifier.height(smallGap))
            GoldButton(
                text = Copy.save,
                loading = shopSaving.value,
                onClick = {
                    scope.launch {
                        changeRole(
                            repository = repository,
                            shopSaving = shopSaving,
                            error = error,
                            role = role,
                            saved = saved
                        )
                    }
                }
            )
        }
        if (caps.value.allowTransferOwnership) {
            Spacer(Modifier.height(16.dp))
            LansavanField(
                value = transferPhone.value,
                onValueChange = { transferPhone.value = it },
                label = Copy.Settings.transferShop,
                keyboardType = KeyboardType.Phone,
                optional = true
            )
            Text(
                Copy.Settings.transferShopHint,
                Modifier.padding(top = 4.dp),
                color = LansavanColors.muted,
                fontSize = 12.sp
            )
            Spacer(Modifier.height(smallGap))
            GoldButton(
                text = Copy.Settings.transferShop,
                loading = shopSaving.value,
                onClick = {
                    val phone = normalizeIranMobile(transferPhone.value)
                    if (phone == null) {
                        error.value = Copy.Auth.invalidPhone
                        return@GoldButton
                    }
                    scope.launch {
                        transferShop(
                            repository = repository,
                            phone = phone,
                            shopSaving = shopSaving,
                            error = error,
                            transferPhone = transferPhone,
                            saved = saved
                        )
                    }
                }
            )
        }
        if (caps.value.allowDeleteShop) {
            Spacer(Modifier.height(16.dp))
            // Closing takes two taps: the first only sets confirmClose to show the warning, and
            // the second, destructive button launches closeShop.
            if (confirmClose.value) {
                Text(Copy.Settings.closeShopConfirm, color = LansavanColors.muted, fontSize = 13.sp)
                Spacer(Modifier.height(smallGap))
                GhostButton(
                    text = Copy.Settings.closeShop,
                    destructive = true,
                    loading = shopSaving.value,
                    onClick = {
                        scope.launch {
                            closeShop(
                                repository = repository,
                                shopSaving = shopSaving,
                                error = error,
                                confirmClose = confirmClose
                            )
                        }
                    }
                )
            } else {
                // This first button has no loading state because it only flips local state and
                // sends no request.
                GhostButton(
                    text = Copy.Settings.closeShop,
                    destructive = true,
                    onClick = { confirmClose.value = true }
                )
            }
        }
    }

}
