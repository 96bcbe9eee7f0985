/*
 * Renders two settings card bodies in Compose: one shows the account's identity and runs a
 * multi-step phone-number change, the other edits shop details and runs branch, role, transfer and
 * close actions. Neither class keeps state of its own; each reads MutableState holders and a
 * CoroutineScope handed in by the caller during composition, and writes them back from input
 * callbacks and launched coroutines, so the caller owns the state and recomposition follows each
 * write. The phone change is driven by the string in phoneStep, and every button launches a step
 * function that receives phoneStep together with the shared busy and error holders. Shop sections
 * are shown or hidden per PlatformCapabilities flag, and most shop actions share shopSaving as
 * their loading flag, plus error and saved.
 */
package ir.lansavan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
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
import ir.lansavan.app.Session
import ir.lansavan.app.bool
import ir.lansavan.app.cityLabel
import ir.lansavan.app.formatIranMobileDisplay
import ir.lansavan.app.normalizeIranMobile
import ir.lansavan.app.num
import ir.lansavan.app.shopTypeFa
import ir.lansavan.app.str
import ir.lansavan.app.toEnglishDigits
import ir.lansavan.app.userMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Body of the account settings card; all parameters are holders or services owned by the caller,
 * and the phone-change holders are passed on unchanged to whichever step function a button
 * launches.
 */
internal class SettingsScreenColumnContent(
    private val session: Session,
    private val scope: CoroutineScope,
    private val repo: LansavanRepository,
    private val phoneStep: MutableState<String>,
    private val caps: MutableState<PlatformCapabilities>,
    private val phoneBusy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val phoneChallenge: MutableState<String>,
    private val phoneCode: MutableState<String>,
    private val phoneToken: MutableState<String>,
    private val newPhone: MutableState<String>,
    private val saved: MutableState<Boolean>,
) {
    /**
     * Emits the identity lines first, then only the controls for the current phoneStep value; any
     * value other than newPhone, current or idle, including one never set by startPhoneChange,
     * falls through to the last branch.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Each identity line falls back to "—" when the session value is null, so the rows always
        // render.
        IdentityLine(Copy.Settings.displayName, session.userName ?: "—")
        IdentityLine(Copy.Settings.nationalId, session.nationalId ?: "—", ltr = true)
        // The number is formatted only when present; like the national ID, it is passed ltr =
        // true, unlike the display name.
        IdentityLine(Copy.Settings.primaryPhone, session.userPhone?.let { formatIranMobileDisplay(it) } ?: "—", ltr = true)
        Spacer(Modifier.height(10.dp))
        // Content depends on the current step of the phone-change flow
        when (phoneStep.value) {
            "newPhone" -> {
                // The field keeps the raw typed text; normalization happens only at the button
                // below.
                LansavanField(newPhone.value, { newPhone.value = it }, Copy.Settings.newPhone, keyboardType = KeyboardType.Phone)
                Spacer(Modifier.height(8.dp))
                // Enabled only while normalizeIranMobile accepts the text. onClick normalizes
                // again and sends that result as the target, not the raw text, and the let skips
                // the launch if it now yields null.
                GoldButton(Copy.Settings.verifyNewPhone, enabled = normalizeIranMobile(newPhone.value) != null, loading = phoneBusy.value, onClick = {
                    normalizeIranMobile(newPhone.value)?.let { target ->
                        scope.launch { requestNewPhone(repo, target, phoneBusy, error, phoneToken, phoneChallenge, phoneCode, phoneStep) }
                    }
                })
            }
            "current" -> {
                // In this step the code is expected for the current number, after startPhoneChange
                // has stored a challenge and cleared phoneCode.
                Text(Copy.Settings.changePhoneHint, color = LansavanColors.muted, fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
                // Input is cut to at most six digits: "12 34 567" becomes "1234567" after the
                // filter, then "123456" after take(6).
                LansavanField(phoneCode.value, { phoneCode.value = it.toEnglishDigits().filter { c -> c.isDigit() }.take(6) }, Copy.Auth.codeTitle, keyboardType = KeyboardType.Number)
                Spacer(Modifier.height(8.dp))
                // Verify is enabled only at exactly six digits, the same limit the field enforces,
                // so a partial code cannot be submitted.
                GoldButton(Copy.Auth.verify, enabled = phoneCode.value.length == 6, loading = phoneBusy.value, onClick = {
                    scope.launch { confirmCurrentPhone(repo, phoneBusy, error, phoneToken, phoneChallenge, phoneCode, phoneStep) }
                })
            }
            "idle" -> {
                // Without allowChangePhone the idle step shows nothing below the identity lines.
                if (caps.value.allowChangePhone) {
                    // The suspend call runs in the caller's scope, outside composition; this
                    // button passes no loading flag, so phoneBusy is not shown here.
                    GhostButton(Copy.Settings.changePhone, onClick = {
                        scope.launch { startPhoneChange(repo, phoneBusy, error, phoneChallenge, phoneCode, phoneStep) }
                    })
                }
            }
            else -> {
                // Any step other than newPhone, current or idle lands here: the code is entered
                // the same way, but submitting runs confirmNewPhone, which also receives
                // newPhone and saved.
                LansavanField(phoneCode.value, { phoneCode.value = it.toEnglishDigits().filter { c -> c.isDigit() }.take(6) }, Copy.Auth.codeTitle, keyboardType = KeyboardType.Number)
                Spacer(Modifier.height(8.dp))
                // Loading shows phoneBusy, which the confirm step receives together with the
                // challenge and token it needs to submit.
                GoldButton(Copy.Auth.verify, enabled = phoneCode.value.length == 6, loading = phoneBusy.value, onClick = {
                    scope.launch { confirmNewPhone(repo, phoneBusy, error, phoneToken, phoneChallenge, phoneCode, phoneStep, newPhone, saved) }
                })
            }
        }
    }
}

// Step 0 of the phone change: send a code to the CURRENT number; its challenge is confirmed next.
internal suspend fun startPhoneChange(
    repo: LansavanRepository,
    phoneBusy: MutableState<Boolean>,
    error: MutableState<String?>,
    phoneChallenge: MutableState<String>,
    phoneCode: MutableState<String>,
    phoneStep: MutableState<String>,
) {
    // Busy is raised before the request so any button bound to phoneBusy shows loading, and the
    // old error is cleared so a message from an earlier attempt does not linger.
    phoneBusy.value = true
    error.value = null
    try {
        // The challenge is stored before the step changes; if the call throws, the next two lines
        // are skipped, so phoneStep and phoneCode keep their previous values.
        phoneChallenge.value = repo.startPhoneChange()
        // Clearing the code makes the next step start with an empty field, which keeps its verify
        // button disabled until six digits are typed.
        phoneCode.value = ""
        phoneStep.value = "current"
    } catch (e: Throwable) {
        // Any Throwable is turned into a display message through userMessage, and the flow stays
        // on its current step.
        error.value = userMessage(e)
    } finally {
        // Runs on success and on failure, so the busy flag never stays raised after the call
        // returns.
        phoneBusy.value = false
    }
}

// Body of the shop settings card: shop details, branches, role, transfer and close actions,
// each section shown according to the platform capabilities.
internal class SettingsShopColumnContent(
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
) {
    /**
     * Spacing between sections; smallGap separates fields inside a section and the pills in each
     * row.
     */
    private val gap = 12.dp
    private val smallGap = 8.dp
    /**
     * The opt-in is required for FlowRow, which lays out the city and role pills.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(columnScope: ColumnScope): Unit {
        LansavanField(
            value = shopName.value,
            onValueChange = { shopName.value = it },
            label = Copy.Onboarding.shopName
        )
        Spacer(Modifier.height(gap))
        // Label for the type pills; shopName above it is stored as typed.
        Text(Copy.Onboarding.shopType, color = LansavanColors.muted, fontSize = 12.sp)
        Row(
            Modifier.padding(top = smallGap),
            horizontalArrangement = Arrangement.spacedBy(smallGap),
            verticalAlignment = Alignment.Top
        ) {
            // One pill per entry in types, labelled through shopTypeFa; a pill is selected when
            // its value equals shopType, and tapping it overwrites shopType, so exactly one type
            // is marked when shopType holds one of the values.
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
                    // The selected city is found again by comparing its "id" string with cityId on
                    // each keystroke, so the check follows whatever list cities holds at that
                    // moment.
                    val matchedCity = cities.value.firstOrNull { str(it, "id") == cityId.value }
                    // Example: with a city selected and its label in the field, typing one more
                    // letter makes next differ from the label, cityId becomes null, and the
                    // suggestion pills below reappear.
                    if (next != cityLabel(matchedCity)) {
                        cityId.value = null
                    }
                }
            },
            label = Copy.Onboarding.city
        )
        // Suggestions show only while no city is selected and the caller's filteredCities is
        // non-empty, so picking a city hides them.
        if (cityId.value == null && filteredCities.isNotEmpty()) {
            FlowRow(
                Modifier.padding(top = smallGap),
                horizontalArrangement = Arrangement.spacedBy(smallGap),
                verticalArrangement = Arrangement.spacedBy(smallGap)
            ) {
                // CityPills receives both cityId and cityQuery, so one pick can set the selection
                // and the text the field shows.
                CityPills(
                    filteredCities = filteredCities,
                    cityId = cityId,
                    cityQuery = cityQuery
                )
            }
        }
        Spacer(Modifier.height(gap))
        // The picker starts from the selected city's "lat" and "lng" read through num; both are
        // null when no city is selected or its id is not in cities.
        ShopLocationPicker(
            lat = shopLat.value,
            lng = shopLng.value,
            error = locationError.value,
            initialLat = cities.value.firstOrNull { str(it, "id") == cityId.value }?.let { num(it, "lat") },
            initialLng = cities.value.firstOrNull { str(it, "id") == cityId.value }?.let { num(it, "lng") },
            onConfirm = { newLat, newLng ->
                shopLat.value = newLat
                shopLng.value = newLng
                locationError.value = null
            }
        )
        Spacer(Modifier.height(gap))
        // Address and description are multi-line, with at least two and three visible lines.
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
        // The optional contact fields store text as typed; unlike the transfer phone below,
        // nothing here normalizes it.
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
        // Saving requires allowEditShop; without it the fields can still be edited but never sent
        // from here.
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
                        // A new SaveShopSettings is built on every click with all form holders,
                        // then run in the coroutine; shopSaving serves as its loading flag.
                        SaveShopSettings(
                            repo = repository,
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
                        ).run()
                    }
                }
            )
        }
        // Branch creation is gated by allowCreateBranch and shares shopSaving with the other shop
        // actions.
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
                        CreateBranch(
                            repo = repository,
                            shopSaving = shopSaving,
                            error = error,
                            branchName = branchName,
                            branches = branches,
                            saved = saved
                        ).run()
                    }
                }
            )
        }
        // Branches missing an "id" or "name" string are skipped through continue, so they get no
        // row.
        for (branch in branches.value) {
            val id = str(branch, "id") ?: continue
            val branchLabel = str(branch, "name") ?: continue
            // Only a "isDefault" value that reads as true marks the default; a missing or false
            // value counts as a normal branch.
            val isDefault = bool(branch, "isDefault") == true
            Spacer(Modifier.height(smallGap))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The default branch gets the defaultBranch marker appended after a middle dot.
                val title = if (isDefault) "$branchLabel · ${Copy.Settings.defaultBranch}" else branchLabel
                Text(title, Modifier.weight(1f), color = LansavanColors.fg, fontSize = 13.sp)
                // The default branch never gets a delete button. DeleteBranch is not given
                // shopSaving, so its button shows no loading state.
                if (caps.value.allowDeleteBranch && !isDefault) {
                    GhostButton(
                        text = Copy.Settings.deleteBranch,
                        onClick = {
                            scope.launch {
                                DeleteBranch(
                                    repo = repository,
                                    id = id,
                                    branches = branches,
                                    saved = saved,
                                    error = error
                                ).run()
                            }
                        }
                    )
                }
            }
        }
        // Creating another shop needs both flags; the action itself is the caller's onCreateShop.
        if (caps.value.allowMultipleShops && caps.value.allowCreateShop) {
            Spacer(Modifier.height(gap))
            GhostButton(Copy.Settings.createAnotherShop, onClick = onCreateShop)
        }
        if (caps.value.allowChangeRole) {
            Spacer(Modifier.height(16.dp))
            Text(Copy.Settings.changeRole, color = LansavanColors.muted, fontSize = 12.sp)
            // roleValues and roleLabels are parallel lists, five entries each, matched by index,
            // so adding a role means adding to both at the same position.
            val roleValues = listOf("dealer", "store_manager", "branch_manager", "wholesaler", "importer")
            val roleLabels = listOf(
                Copy.Settings.roleDealer,
                Copy.Settings.roleStoreManager,
                Copy.Settings.roleBranchManager,
                Copy.Settings.roleWholesaler,
                Copy.Settings.roleImporter
            )
            FlowRow(
                Modifier.padding(top = smallGap),
                horizontalArrangement = Arrangement.spacedBy(smallGap),
                verticalArrangement = Arrangement.spacedBy(smallGap)
            ) {
                // Content runs with RoleChips as its receiver, and tapping a chip is expected to
                // update the shared role holder.
                with(RoleChips(
                    roleIds = roleValues,
                    roleLabels = roleLabels,
                    role = role
                )) { Content() }
            }
            Spacer(Modifier.height(smallGap))
            GoldButton(
                text = Copy.save,
                loading = shopSaving.value,
                onClick = {
                    scope.launch {
                        // saveOwnRoles gets the role holder and sends whatever it holds when the
                        // coroutine runs.
                        saveOwnRoles(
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
        // Transfer is gated by allowTransferOwnership; the field keeps raw text until the button
        // is pressed.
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
                        // A rejected number sets invalidPhone and launches nothing.
                        error.value = Copy.Auth.invalidPhone
                        return@GoldButton
                    }
                    scope.launch {
                        // The normalized number is passed as e164; transferShop also gets
                        // transferPhone, so it can change the field's text after the call.
                        transferShop(
                            repository = repository,
                            e164 = phone,
                            shopSaving = shopSaving,
                            error = error,
                            transferPhone = transferPhone,
                            saved = saved
                        )
                    }
                }
            )
        }
        // Closing the shop takes two taps: the first only sets confirmClose, and the recomposition
        // then shows the warning and a second button that does the work.
        if (caps.value.allowDeleteShop) {
            Spacer(Modifier.height(16.dp))
            if (confirmClose.value) {
                Text(Copy.Settings.closeShopConfirm, color = LansavanColors.muted, fontSize = 13.sp)
                Spacer(Modifier.height(smallGap))
                GhostButton(
                    text = Copy.Settings.closeShop,
                    danger = true,
                    loading = shopSaving.value,
                    onClick = {
                        scope.launch {
                            // closeShop receives confirmClose; nothing in this file sets it back
                            // to false.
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
                // The first close button does not start a request, so it needs no loading state.
                GhostButton(
                    text = Copy.Settings.closeShop,
                    danger = true,
                    onClick = { confirmClose.value = true }
                )
            }
        }
    }

}
