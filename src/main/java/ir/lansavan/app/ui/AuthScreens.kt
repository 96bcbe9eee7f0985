/*
 * Builds the onboarding form for a user's profile and shop. Every field lives in remembered state
 * here, and the state objects themselves are handed to OnboardingColumnContent, so edits made
 * there are written back into this screen. The city list loads once on entry and is narrowed into
 * suggestions as the user types. The national id is cleaned up on every recomposition.
 */
package ir.lansavan.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.cityNameStartsWith
import ir.lansavan.app.toEnglishDigits
import ir.lansavan.app.userMessage
import kotlinx.serialization.json.JsonObject

/**
 * Shows the onboarding form. If onBack is null, no back action is set up.
 */
@Composable
fun OnboardingScreen(repo: LansavanRepository, onBack: (() -> Unit)? = null) {
    // Placeholder display names start the field empty.
    val displayName = remember { mutableStateOf((repo.sessionState.value.userName ?: "").let { if (it == "فروشنده" || it == "Dealer") "" else it }) }
    val nationalId = remember { mutableStateOf("") }
    val secondaryPhone = remember { mutableStateOf("") }
    val secondaryPublic = remember { mutableStateOf(false) }
    val shopName = remember { mutableStateOf("") }
    // Starts at "retailer", the first entry of types below.
    val type = remember { mutableStateOf("retailer") }
    val cityQuery = remember { mutableStateOf("") }
    // A null cityId means no city is chosen yet, and filteredCities depends on that.
    val cityId = remember { mutableStateOf<String?>(null) }
    val cities = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    // Both coordinates start null, meaning no location has been set.
    val lat = remember { mutableStateOf<Double?>(null) }
    val lng = remember { mutableStateOf<Double?>(null) }
    val locationError = remember { mutableStateOf<String?>(null) }
    val description = remember { mutableStateOf("") }
    val landline = remember { mutableStateOf("") }
    val telegram = remember { mutableStateOf("") }
    val instagram = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    val scope = rememberCoroutineScope()
    val types = listOf("retailer", "wholesaler", "importer")

    // Runs once when the screen enters composition. On failure, error gets the user message and
    // cities stays empty, so no suggestions appear.
    LaunchedEffect(Unit) {
        try { cities.value = repo.cities() } catch (e: Throwable) { error.value = e.userMessage() }
    }

    // Recomputed when the query, the list or the selection changes. Once a city is picked, the
    // list is empty, which hides the suggestions. Otherwise at most 24 matches are kept, so 30
    // prefix matches show only the first 24.
    val filteredCities = remember(cityQuery.value, cities.value, cityId.value) {
        if (cityId.value != null) emptyList()
        else cities.value.filter { it.cityNameStartsWith(cityQuery.value) }.take(24)
    }
    // Keeps only digit characters after toEnglishDigits, so spaces or dashes typed in the national
    // id field are dropped.
    val nid = nationalId.value.toEnglishDigits().filter { it.isDigit() }
    // System back is intercepted only when onBack is given.
    BackHandler(enabled = onBack != null) { onBack?.invoke() }

    // The insets keep the form clear of the status bar, the navigation bar and the keyboard.
    ScreenScaffold(
        Modifier
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
    ) {
        Column(Modifier.fillMaxSize()) {
            // The call returns a function, which is applied to this Column's scope through (this).
            OnboardingColumnContent(
                onBack = onBack,
                filteredCities = filteredCities,
                displayName = displayName,
                nationalId = nationalId,
                secondaryPhone = secondaryPhone,
                secondaryPublic = secondaryPublic,
                shopName = shopName,
                types = types,
                type = type,
                cityQuery = cityQuery,
                cityId = cityId,
                cities = cities,
                lat = lat,
                lng = lng,
                locationError = locationError,
                description = description,
                landline = landline,
                telegram = telegram,
                instagram = instagram,
                address = address,
                error = error,
                nid = nid,
                scope = scope,
                repository = repo,
                loading = loading,
            )(this)
        }
    }
}
