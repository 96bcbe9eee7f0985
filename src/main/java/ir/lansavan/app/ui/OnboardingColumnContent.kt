/*
 * Renders the shop onboarding form and submits it. Each field reads and writes a MutableState
 * owned by the caller, so values survive recomposition and are shared with the submit code. Typing
 * in the city field filters suggestions and clears a chosen city whose label no longer matches.
 * The chosen city's coordinates seed the map picker. The create button checks the fields in a
 * fixed order and shows the first problem in error. If every check passes, it launches
 * submitOnboarding on the given scope, which updates the profile and then creates the shop.
 */
package ir.lansavan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.cityLabel
import ir.lansavan.app.isValidIranNationalId
import ir.lansavan.app.num
import ir.lansavan.app.shopTypeFa
import ir.lansavan.app.str
import ir.lansavan.app.userMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Holds no state of its own: every MutableState comes from the caller, and this class only reads
 * and writes them. The national id checks on submit read the nid string, not nationalId.value.
 */
internal class OnboardingColumnContent(
    private val onBack: (() -> Unit)?,
    private val filteredCities: List<JsonObject>,
    private val displayName: MutableState<String>,
    private val nationalId: MutableState<String>,
    private val secondaryPhone: MutableState<String>,
    private val secondaryPublic: MutableState<Boolean>,
    private val shopName: MutableState<String>,
    private val types: List<String>,
    private val type: MutableState<String>,
    private val cityQuery: MutableState<String>,
    private val cityId: MutableState<String?>,
    private val cities: MutableState<List<JsonObject>>,
    private val lat: MutableState<Double?>,
    private val lng: MutableState<Double?>,
    private val locationError: MutableState<String?>,
    private val description: MutableState<String>,
    private val landline: MutableState<String>,
    private val telegram: MutableState<String>,
    private val instagram: MutableState<String>,
    private val address: MutableState<String>,
    private val error: MutableState<String?>,
    private val nid: String,
    private val scope: CoroutineScope,
    private val repository: LansavanRepository,
    private val loading: MutableState<Boolean>,
) {
    /**
     * Takes the caller's ColumnScope because weight is only available inside a Column. It emits
     * two children into that Column: a scrolling form that fills the free height, and a fixed
     * button area below it.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // weight(1F) makes the scrolling part take whatever height the button column leaves, so
        // the create button stays on screen however long the form grows.
        val modifier = columnScope
            .run { Modifier.weight(1F) }
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Kicker("Lansavan")
            // The cancel actions appear only when the caller passes onBack; a null onBack hides
            // both this button and the ghost button at the bottom.
            if (onBack != null) {
                TextButton(
                    onClick = onBack,
                    content = { Text(Copy.Onboarding.cancel) }
                )
            }
            Text(
                text = Copy.Onboarding.title,
                modifier = Modifier.padding(top = 12.dp),
                color = LansavanColors.fg,
                fontSize = 24.sp
            )
            Text(
                text = Copy.Onboarding.subtitle,
                modifier = Modifier.padding(
                    top = 8.dp,
                    bottom =20.dp
                ),
                color = LansavanColors.muted,
                fontSize = 13.sp
            )
            LansavanField(
                value = displayName.value,
                onValueChange = { displayName.value = it },
                label = Copy.Onboarding.ownerName
            )
            Spacer(modifier = Modifier.height(12.dp))
            LansavanField(
                value = nationalId.value,
                onValueChange = { nationalId.value = it },
                label = Copy.Onboarding.nationalId,
                keyboardType = KeyboardType.Number,
                ltr = true
            )
            Text(
                text = Copy.Onboarding.nationalIdHint,
                modifier = Modifier.padding(top = 4.dp),
                color = LansavanColors.muted,
                fontSize = 12.sp
            )
            Spacer(modifier = Modifier.height(12.dp))
            LansavanField(
                value = secondaryPhone.value,
                onValueChange = { secondaryPhone.value = it },
                label = Copy.Onboarding.secondaryPhone,
                keyboardType = KeyboardType.Phone
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Each tap flips secondaryPublic, and that value is later sent as
            // secondaryPhonePublic.
            Pill(
                label = Copy.Onboarding.secondaryPublic,
                selected = secondaryPublic.value,
                onClick = { secondaryPublic.value = !secondaryPublic.value }
            )
            Spacer(modifier = Modifier.height(16.dp))
            LansavanField(
                value = shopName.value,
                onValueChange = { shopName.value = it },
                label = Copy.Onboarding.shopName
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = Copy.Onboarding.shopType,
                color = LansavanColors.muted,
                fontSize = 12.sp
            )
            Row(
                modifier = Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Exactly one pill looks selected, the one whose key equals type.value. Tapping a
                // pill replaces the value rather than toggling it.
                for (shopType in types) {
                    Pill(
                        label = shopTypeFa(shopType),
                        selected = type.value == shopType,
                        onClick = { type.value = shopType }
                    )
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            LansavanField(
                value = cityQuery.value,
                onValueChange = { next ->
                    cityQuery.value = next
                    // Drop the chosen city once the typed text no longer matches its label.
                    if (cityId.value != null) {
                        // Finds the full city object for the stored id among the loaded cities.
                        // Only its label matters for the comparison below.
                        var match: JsonObject? = null
                        for (city in cities.value) {
                            if (str(city, "id") == cityId.value) {
                                match = city
                                break
                            }
                        }
                        // For example, after picking a city the query equals its label; typing one
                        // more letter makes them differ, so cityId is cleared and the suggestions
                        // come back.
                        if (next != cityLabel(match)) {
                            cityId.value = null
                        }
                    }
                },
                label = Copy.Onboarding.city
            )
            Text(
                text = Copy.Onboarding.cityHint,
                modifier = Modifier.padding(top = 4.dp),
                color = LansavanColors.muted,
                fontSize = 12.sp
            )
            // Suggestions show only while no city is chosen. A pick sets the query to
            // cityLabel(city), so the check in onValueChange still sees matching text and keeps
            // the selection.
            if (cityId.value == null && !filteredCities.isEmpty()) {
                FlowRow(
                    modifier = Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    content = {
                        filteredCities.forEach { city ->
                            val id = str(city, "id") ?: return@forEach
                            // Cities without an id are skipped by the return@forEach above, and a
                            // missing nameFa falls back to showing the id.
                            Pill(
                                label = str(city, "nameFa") ?: id,
                                selected = cityId.value == id,
                                onClick = {
                                    cityId.value = id
                                    cityQuery.value = cityLabel(city)
                                },
                            )
                        }
                    }
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
            // Looks up the chosen city again so its coordinates can be the picker's starting
            // point. If no city matches, cityLat stays null.
            val cityList = cities.value

            var latCity: JsonObject? = null
            val latIterator = cityList.iterator()
            while (true) {
                if (latIterator.hasNext()) {
                    val candidate = latIterator.next()
                    if (str(candidate, "id") == cityId.value) {
                        latCity = candidate
                        break
                    }
                } else {
                    latCity = null
                    break
                }
            }
            // num reads the lat field of the matched city; a null result just means the picker
            // gets no initial latitude.
            val cityLat = latCity?.let { num(it, "lat") }

            // Repeats the same id search for longitude, this time reading cities.value directly.
            var lngCity: JsonObject? = null
            val lngIterator = cities.value.iterator()
            while (true) {
                if (lngIterator.hasNext()) {
                    val candidate = lngIterator.next()
                    if (str(candidate, "id") == cityId.value) {
                        lngCity = candidate
                        break
                    }
                } else {
                    lngCity = null
                    break
                }
            }
            val cityLng = lngCity?.let { num(it, "lng") }
            // lat and lng stay null until the user confirms a point. Confirming stores both and
            // clears any location error, so the required-location check on submit then passes.
            ShopLocationPicker(
                lat = lat.value,
                lng = lng.value,
                error = locationError.value,
                initialLat = cityLat,
                initialLng = cityLng,
                onConfirm = { newLat, newLng ->
                    lat.value = newLat
                    lng.value = newLng
                    locationError.value = null
                }
            )
            Spacer(modifier = Modifier.height(16.dp))
            LansavanField(
                value = description.value,
                onValueChange = { description.value = it },
                label = Copy.Onboarding.description,
                singleLine = false
            )
            Spacer(modifier = Modifier.height(12.dp))
            LansavanField(
                value = landline.value,
                onValueChange = { landline.value = it },
                label = Copy.Onboarding.landline,
                keyboardType = KeyboardType.Phone,
                ltr = true
            )
            Spacer(modifier = Modifier.height(12.dp))
            LansavanField(
                value = telegram.value,
                onValueChange = { telegram.value = it },
                label = Copy.Onboarding.telegram,
            )
            Spacer(modifier = Modifier.height(12.dp))
            LansavanField(
                value = instagram.value,
                onValueChange = { instagram.value = it },
                label = Copy.Onboarding.instagram,
            )
            Spacer(modifier = Modifier.height(12.dp))
            LansavanField(
                value = address.value,
                onValueChange = { address.value = it },
                label = Copy.Onboarding.address,
                singleLine = false
            )
            // Shows the message set either by the submit button's checks or by a failed submit.
            ErrorText(error.value)
        }
        // This Column sits outside the scrolling one, so the buttons never scroll away.
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = {
                GoldButton(
                    text = Copy.Onboarding.createShop,
                    enabled = !loading.value,
                    loading = loading.value,
                    onClick = onClick@{
                        // Validate the form in order and stop at the first problem.
                        if (displayName.value.trim().length < 2) {
                            // Names are trimmed first, so "  A " counts as one character and is
                            // rejected; at least two characters are needed.
                            error.value = Copy.Onboarding.ownerNameInvalid
                            return@onClick
                        }
                        // The length is checked before the checksum, so isValidIranNationalId only
                        // ever receives a 10-character string.
                        if (nid.length != 10) {
                            error.value = Copy.Onboarding.nationalIdLength
                            return@onClick
                        }

                        if (!isValidIranNationalId(nid)) {
                            error.value = Copy.Onboarding.nationalIdInvalid
                            return@onClick
                        }

                        if (shopName.value.trim().length < 2) {
                            error.value = Copy.Onboarding.shopNameInvalid
                            return@onClick
                        }

                        // A city counts only once a suggestion has been picked. Text typed without
                        // picking leaves cityId null.
                        if (cityId.value == null) {
                            error.value = Copy.Onboarding.cityRequired
                            return@onClick
                        }

                        // A failed check only sets error and does nothing else. The previous
                        // message is cleared only when submitOnboarding starts.
                        if (lat.value == null || lng.value == null) {
                            error.value = Copy.Onboarding.locationRequired
                        } else {
                            // cityId was already checked above. Reading it into a local gives a
                            // non-null String, because a MutableState value cannot be smart-cast.
                            val selectedCityId = cityId.value ?: return@onClick

                            // Submission runs in the caller's scope, so it outlives this click
                            // handler. Its result shows up only through loading and error.
                            scope.launch {
                                submitOnboarding(repository,
                                    nid, selectedCityId,
                                    loading, error,
                                    displayName, shopName, type,
                                    address, description, secondaryPhone,
                                    secondaryPublic, landline, telegram,
                                    instagram, lat, lng)
                            }
                        }
                    }
                )
                if (onBack != null) {
                    Spacer(modifier = Modifier.height(8.dp))
                    GhostButton(Copy.Onboarding.cancel, onClick = onBack)
                }
            }
        )
    }
}

/**
 * Saves the owner's name and national id on the profile, then creates the shop. The new shop in
 * the session ends onboarding; a failure is shown in [error].
 */
internal suspend fun submitOnboarding(
    repository: LansavanRepository,
    nid: String,
    cityId: String,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    displayName: MutableState<String>,
    shopName: MutableState<String>,
    type: MutableState<String>,
    address: MutableState<String>,
    description: MutableState<String>,
    secondaryPhone: MutableState<String>,
    secondaryPublic: MutableState<Boolean>,
    landline: MutableState<String>,
    telegram: MutableState<String>,
    instagram: MutableState<String>,
    lat: MutableState<Double?>,
    lng: MutableState<Double?>,
) {
    // Returns without touching loading or error if either coordinate is missing. The button's
    // checks normally prevent this.
    val shopLat = lat.value ?: return
    val shopLng = lng.value ?: return
    // Setting loading disables the create button and shows its spinner. Clearing error removes any
    // earlier message before the network calls.
    loading.value = true
    error.value = null
    try {
        // The profile is updated first. If it throws, createShop is never reached and the
        // exception goes straight to the catch.
        repository.updateProfile(displayName.value.trim(), nationalId = nid)
        // Every text field is trimmed before sending. The shop type and the public flag are sent
        // exactly as chosen.
        repository.createShop(
            name = shopName.value.trim(),
            cityId = cityId,
            type = type.value,
            address = address.value.trim(),
            description = description.value.trim(),
            secondaryPhone = secondaryPhone.value.trim(),
            secondaryPhonePublic = secondaryPublic.value,
            landline = landline.value.trim(),
            telegram = telegram.value.trim(),
            instagram = instagram.value.trim(),
            lat = shopLat,
            lng = shopLng,
        )
    } catch (e: Throwable) {
        // userMessage turns any failure from either call into text for the ErrorText under the
        // form.
        error.value = e.userMessage()
    } finally {
        // Runs on success and on failure alike, so the button is always enabled again after a
        // submit ends.
        loading.value = false
    }
}
