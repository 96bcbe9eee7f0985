package ir.lansavan.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.cityNameStartsWith
import ir.lansavan.app.toEnglishDigits
import ir.lansavan.app.userMessage
import kotlinx.serialization.json.JsonObject

@Composable
fun OnboardingScreen(repo: LansavanRepository, onBack: (() -> Unit)? = null) {
    // Placeholder display names start the field empty.
    var userName by remember { mutableStateOf((repo.sessionState.value.userName ?: "").let { if (it == "فروشنده" || it == "Dealer") "" else it }) }
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var isChecked by remember { mutableStateOf(false) }
    
    var firstName by remember { mutableStateOf("") }
    var lastName by remember { mutableStateOf("") }
    var nationalId by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var postalCode by remember { mutableStateOf("") }
    var userType by remember { mutableStateOf("retailer") }
    
    var selectedCity by remember { mutableStateOf<String?>(null) }
    var citySearch by remember { mutableStateOf("") }
    var cities by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var latitude by remember { mutableStateOf<Double?>(null) }
    var longitude by remember { mutableStateOf<Double?>(null) }
    var selectedArea by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    
    val scope = rememberCoroutineScope()
    // The default userType "retailer" must stay one of these values.
    val types = listOf("retailer", "wholesaler", "importer")

    // Keyed on Unit, so cities load once while this screen stays in composition. On failure the
    // message goes to error and the city list stays empty.
    LaunchedEffect(Unit) {
        try { cities = repo.cities() } catch (e: Throwable) { error = e.userMessage() }
    }

    // Once a city is selected the suggestion list is empty. Otherwise only cities whose names
    // start with the search text are kept, capped at the first 24.
    val filteredCities = remember(citySearch, cities, selectedCity) {
        if (selectedCity != null) emptyList()
        else cities.filter { it.cityNameStartsWith(citySearch) }.take(24)
    }
    // Keeps only digit characters after toEnglishDigits, so spaces or dashes typed in the phone
    // field are dropped.
    val phoneDigits = phone.toEnglishDigits().filter { it.isDigit() }
    // Back is intercepted only when onBack is given. Otherwise the system handles it.
    BackHandler(enabled = onBack != null) { onBack?.invoke() }

    // The IME padding keeps the form fields above the keyboard.
    ScreenScaffold(
        Modifier
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
    ) {
        OnboardingScreenContent(
            onBack = onBack,
            filteredCities = filteredCities,
            userName = userName,
            phone = phone,
            password = password,
            isChecked = isChecked,
            firstName = firstName,
            types = types,
            userType = userType,
            citySearch = citySearch,
            selectedCity = selectedCity,
            cities = cities,
            latitude = latitude,
            longitude = longitude,
            selectedArea = selectedArea,
            nationalId = nationalId,
            email = email,
            address = address,
            postalCode = postalCode,
            lastName = lastName,
            error = error,
            phoneDigits = phoneDigits,
            scope = scope,
            repo = repo,
            isLoading = isLoading
        )
    }
}
