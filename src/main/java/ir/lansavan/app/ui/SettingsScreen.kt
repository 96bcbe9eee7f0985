package ir.lansavan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.PlatformLocation
import ir.lansavan.app.Session
import ir.lansavan.app.bool
import ir.lansavan.app.cityLabel
import ir.lansavan.app.cityNameStartsWith
import ir.lansavan.app.int
import ir.lansavan.app.num
import ir.lansavan.app.obj
import ir.lansavan.app.str
import ir.lansavan.app.toEnglishDigits
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Settings with profile, appearance and security tabs. State is seeded from the session and
 * LansavanUi, then refreshed from the server at load.
 */
@Composable
fun SettingsScreen(repository: LansavanRepository, session: Session, onCreateShop: () -> Unit) {
  val scope = rememberCoroutineScope()
  val context = LocalContext.current
  var tab by remember { mutableStateOf("profile") }
  var saved by remember { mutableStateOf(false) }
  var email by remember { mutableStateOf(session.userEmail ?: "") }
  var theme by remember { mutableStateOf(LansavanUi.theme) }
  var densityPercent by remember { mutableIntStateOf(LansavanUi.densityPercent) }
  var typeScale by remember { mutableIntStateOf(LansavanUi.typeScale) }
  var numerals by remember { mutableStateOf(LansavanUi.numerals) }
  var locale by remember { mutableStateOf(LansavanUi.locale) }
  var highContrast by remember { mutableStateOf(LansavanUi.highContrast) }
  var reducedMotion by remember { mutableStateOf(LansavanUi.reducedMotion) }
  var push by remember { mutableStateOf(true) }
  var inApp by remember { mutableStateOf(true) }
  var sms by remember { mutableStateOf(false) }
  var currentPassword by remember { mutableStateOf("") }
  var newPassword by remember { mutableStateOf("") }
  var passwordMsg by remember { mutableStateOf<String?>(null) }
  var passwordOtp by remember { mutableStateOf("") }
  var passwordChallenge by remember { mutableStateOf("") }
  var shopName by remember { mutableStateOf(session.shopName ?: "") }
  var shopType by remember { mutableStateOf("retailer") }
  var shopAddress by remember { mutableStateOf("") }
  var shopDescription by remember { mutableStateOf("") }
  var caps by remember { mutableStateOf(repository.lastCapabilities) }
  var secondaryPhone by remember { mutableStateOf("") }
  var landline by remember { mutableStateOf("") }
  var telegram by remember { mutableStateOf("") }
  var instagram by remember { mutableStateOf("") }
  var cityId by remember { mutableStateOf<String?>(null) }
  var cityQuery by remember { mutableStateOf("") }
  var cities by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
  var shopLat by remember { mutableStateOf<Double?>(null) }
  var shopLng by remember { mutableStateOf<Double?>(null) }
  var shopLocationMsg by remember { mutableStateOf<String?>(null) }
  var locating by remember { mutableStateOf(false) }
  var error by remember { mutableStateOf<String?>(null) }
  var pendingUpdate by remember { mutableStateOf<JsonObject?>(null) }
  var updateRelease by remember { mutableStateOf<JsonObject?>(null) }
  var phoneStep by remember { mutableStateOf("idle") }
  var newPhone by remember { mutableStateOf("") }
  var phoneOtp by remember { mutableStateOf("") }
  var phoneChallenge by remember { mutableStateOf("") }
  var phoneMsg by remember { mutableStateOf("") }
  var phoneBusy by remember { mutableStateOf(false) }
  var newBranchName by remember { mutableStateOf("") }
  var branches by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
  var newBranchAddress by remember { mutableStateOf("") }
  var branchRole by remember { mutableStateOf("dealer") }
  var branchBusy by remember { mutableStateOf(false) }
  var deleteChallenge by remember { mutableStateOf("") }
  var deleteOtp by remember { mutableStateOf("") }

  // Reseeds email and shop name whenever the session values change, which overwrites any unsaved
  // edits in those two fields.
  LaunchedEffect(session.userEmail, session.shopName) {
    email = session.userEmail ?: ""
    shopName = session.shopName ?: ""
  }

  // Loads once when the screen enters composition. The outer runCatching swallows every failure,
  // so the screen keeps its seeded values. Capabilities, branches and cities each have their own
  // runCatching, so their failures don't stop the later steps. A throw from preferences, shopMe or
  // androidRelease skips everything after it: a failing shopMe also skips branches, cities and the
  // update check.
  LaunchedEffect(Unit) {
    runCatching {
      runCatching { caps = repository.platformCapabilities() }
      repository.preferences()?.let { p ->
        theme = p.str("theme") ?: theme
        // Density and type scale are read through the LansavanUi coerce helpers rather than taken raw
        // from the response.
        densityPercent = LansavanUi.coerceDensityPercent(p)
        typeScale = LansavanUi.coerceTypeScale(p)
        numerals = p.str("numerals") ?: numerals
        highContrast = p.bool("highContrast") ?: highContrast
        reducedMotion = p.bool("reducedMotion") ?: reducedMotion
        p.obj("notifications")?.let { n ->
          push = n.bool("push") ?: push
          inApp = n.bool("inApp") ?: inApp
          sms = n.bool("sms") ?: sms
        }
        // Server values are pushed into LansavanUi and persisted so the rest of the app matches the
        // server. Locale is not read from this response, so LansavanUi.locale is written only by the
        // appearance save.
        LansavanUi.theme = theme
        LansavanUi.densityPercent = densityPercent
        LansavanUi.typeScale = typeScale
        LansavanUi.numerals = numerals
        LansavanUi.highContrast = highContrast
        LansavanUi.reducedMotion = reducedMotion
        LansavanUi.persist(context)
      }
      repository.shopMe()?.let { s ->
        shopName = s.str("name") ?: shopName
        shopType = s.str("type") ?: shopType
        shopAddress = s.str("address") ?: ""
        shopDescription = s.str("description") ?: ""
        secondaryPhone = s.str("secondaryPhone") ?: ""
        landline = s.str("landline") ?: ""
        telegram = s.str("telegram") ?: ""
        instagram = s.str("instagram") ?: ""
        cityId = s.obj("city")?.str("id")
        // The "—" placeholder from cityLabel becomes an empty query, so the field starts blank
        // rather than showing the dash.
        cityQuery = cityLabel(s.obj("city")).takeIf { it != "—" } ?: ""
        // Coordinates change only when a location object is present. Each of lat and lng can still
        // be null on its own.
        s.obj("location")?.let {
          shopLat = it.num("lat")
          shopLng = it.num("lng")
        }
      }
      runCatching { branches = repository.listBranches() }
      runCatching { cities = repository.cities() }
      // offer an update only for a release newer than this build
      val release = repository.androidRelease()
      // A missing release or versionCode gives 0, which never passes the check, so no update is
      // offered.
      val code = release?.int("versionCode") ?: 0
      if (code > 64) pendingUpdate = release
    }
  }

  var sliderDragging by remember { mutableStateOf(false) }

  // "distributor" is offered only while the shop already has that type, so it can be kept but not
  // chosen. Picking another type removes that pill, because the list is keyed on shopType.
  val shopTypes = remember(shopType) {
    listOf("retailer", "wholesaler", "importer") +
      if (shopType == "distributor") listOf("distributor") else emptyList()
  }
  // The list is empty once a city is picked. Otherwise it holds at most 24 cities whose names
  // start with the query.
  val cityOptions = remember(cityQuery, cities, cityId) {
    if (cityId != null) emptyList()
    else cities.filter { cityNameStartsWith(it, cityQuery) }.take(24)
  }

  // the update gate replaces the whole screen while it is open
  if (updateRelease != null) {
    // Delegated state can't be smart-cast, hence the assertion after the null check. The callback
    // clears updateRelease, which brings the settings back.
    UpdateGate(repository, updateRelease!!, updateRelease?.bool("forceUpdate") == true) {
      updateRelease = null
    }
    return
  }
  // scrolling pauses while a slider is dragged; the bottom padding keeps the
  // last controls clear of the tab bar
  Column(
    modifier = Modifier
      .fillMaxSize()
      .verticalScroll(rememberScrollState(), enabled = !sliderDragging)
      .padding(16.dp)
      .padding(bottom = rememberTabClearance()),
  ) {
    ErrorText(error)
    FlowRow(
      modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Pill(Copy.Settings.profileTab, tab == "profile") { tab = "profile" }
      Pill(Copy.Settings.appearanceTab, tab == "appearance") { tab = "appearance" }
      Pill(Copy.Settings.securityTab, tab == "security") { tab = "security" }
    }

    when (tab) {
      "profile" -> {
        LuxuryCard {
          Text(Copy.Settings.profile, color = LansavanColors.fg, fontSize = 14.sp)
          LtrText(session.userPhone ?: "", color = LansavanColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp, bottom = 12.dp))
          if (caps.allowPhoneChange) {
            if (phoneStep == "idle") {
              // Input is converted to English digits, stripped to digits and capped at 11.
              LansavanField(newPhone, { newPhone = toEnglishDigits(it).filter(Char::isDigit).take(11) }, Copy.Settings.newPhone, keyboardType = KeyboardType.Phone)
              // The step moves to "otp" only once a challenge comes back. A failure leaves the
              // idle form showing.
              GhostButton(Copy.Settings.sendPhoneOtp, loading = phoneBusy, onClick = {
                scope.launch {
                  phoneBusy = true
                  error = null
                  runCatching {
                    phoneChallenge = repository.startPhoneChange(newPhone)
                    phoneStep = "otp"
                  }.onFailure { error = it.message }
                  phoneBusy = false
                }
              }, modifier = Modifier.padding(top = 8.dp))
            } else {
              LansavanField(phoneOtp, { phoneOtp = toEnglishDigits(it).filter(Char::isDigit).take(6) }, Copy.Settings.securityOtp, keyboardType = KeyboardType.Number, ltr = true)
              // Confirm stays disabled until exactly 6 digits are entered and no request is
              // running.
              GoldButton(Copy.Settings.confirmPhone, enabled = phoneOtp.length == 6 && !phoneBusy, onClick = {
                scope.launch {
                  phoneBusy = true
                  saved = false
                  error = null
                  runCatching {
                    repository.confirmPhoneChange(phoneChallenge, phoneOtp)
                  }.onSuccess {
                    phoneMsg = Copy.Settings.phoneChanged
                    phoneStep = "idle"
                    phoneChallenge = ""
                    phoneOtp = ""
                    saved = true
                  }.onFailure { error = it.message }
                  phoneBusy = false
                }
              }, modifier = Modifier.padding(top = 8.dp))
            }
            // The success message stays visible after the step resets to idle.
            if (phoneMsg.isNotBlank()) {
              Text(phoneMsg, color = LansavanColors.live, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            }
          }
        }

        Spacer(Modifier.height(16.dp))
        SectionTitle(Copy.Settings.shop)
        // A user with no shop sees the create card in place of the shop form.
        if (session.shopCount == 0) {
          LuxuryCard {
            Text(Copy.Settings.noShop, color = LansavanColors.muted, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            if (caps.allowCreateShop) {
              GoldButton(Copy.Settings.createShop, onClick = onCreateShop)
            }
          }
        } else {
          LuxuryCard {
            LansavanField(shopName, { shopName = it }, Copy.Settings.shopName)
            LansavanField(email, { email = it }, Copy.Settings.email, modifier = Modifier.padding(top = 8.dp), keyboardType = KeyboardType.Email)
            LansavanField(shopAddress, { shopAddress = it }, Copy.Settings.shopAddress, modifier = Modifier.padding(top = 8.dp))
            LansavanField(shopDescription, { shopDescription = it }, Copy.Settings.shopDescription, modifier = Modifier.padding(top = 8.dp))
            Text(Copy.Settings.shopType, color = LansavanColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
            FlowRow(
              modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
              horizontalArrangement = Arrangement.spacedBy(6.dp),
              verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
              shopTypes.forEach { key ->
                Pill(Copy.shopTypes[key] ?: key, shopType == key) { shopType = key }
              }
            }
            // Any edit to the city text drops the picked id. Suggestions then reappear, and a save
            // sends no city until one is picked again.
            LansavanField(
              cityQuery,
              { cityQuery = it; if (cityId != null) cityId = null },
              Copy.Settings.shopCity,
              modifier = Modifier.padding(top = 8.dp),
            )
            // Picking a suggestion sets the id, which empties the suggestion list.
            cityOptions.forEach { c ->
              GhostButton(cityLabel(c), onClick = {
                cityId = c.str("id")
                cityQuery = cityLabel(c)
              }, modifier = Modifier.padding(top = 6.dp))
            }
            // Keeps only digits and caps the value at 11.
            LansavanField(secondaryPhone, { secondaryPhone = it.filter(Char::isDigit).take(11) }, Copy.Settings.shopSecondaryPhone, modifier = Modifier.padding(top = 8.dp), keyboardType = KeyboardType.Phone)
            // Allows digits and '+' with no length cap.
            LansavanField(landline, { landline = it.filter { ch -> ch.isDigit() || ch == '+' } }, Copy.Settings.shopLandline, modifier = Modifier.padding(top = 8.dp), keyboardType = KeyboardType.Phone)
            LansavanField(telegram, { telegram = it }, Copy.Settings.shopTelegram, modifier = Modifier.padding(top = 8.dp))
            LansavanField(instagram, { instagram = it }, Copy.Settings.shopInstagram, modifier = Modifier.padding(top = 8.dp))
            val shopCtx = LocalContext.current
            // Remembered so one location client lives across recompositions.
            val shopLoc = remember { PlatformLocation(shopCtx) }
            GhostButton(
              Copy.Settings.shopLocation,
              loading = locating,
              onClick = {
                locating = true
                shopLocationMsg = null
                shopLoc.requestFix { item ->
                  if (item != null) {
                    shopLat = item.lat
                    shopLng = item.lng
                  } else {
                    shopLocationMsg = Copy.Settings.locationUnavailable
                  }
                  locating = false
                }
              },
              modifier = Modifier.padding(top = 8.dp),
            )
            // Shown only when both coordinates are present, to 4 decimal places.
            shopLat?.let { lat ->
              shopLng?.let { lng ->
                Text("${"%.4f".format(lat)}, ${"%.4f".format(lng)}", color = LansavanColors.live, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))
              }
            }
            shopLocationMsg?.let { Text(it, color = LansavanColors.muted, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp)) }
            // Trimmed blank text fields are sent as null. Type is always sent, and city and
            // coordinates go as currently held, including null.
            GoldButton(Copy.Settings.save, modifier = Modifier.padding(top = 12.dp), onClick = {
              scope.launch {
                saved = false
                error = null
                runCatching {
                  repository.patchShop(
                    name = shopName.trim().ifBlank { null },
                    type = shopType,
                    address = shopAddress.trim().ifBlank { null },
                    cityId = cityId,
                    lat = shopLat,
                    lng = shopLng,
                    description = shopDescription.trim().ifBlank { null },
                    secondaryPhone = secondaryPhone.trim().ifBlank { null },
                    landline = landline.trim().ifBlank { null },
                    telegram = telegram.trim().ifBlank { null },
                    instagram = instagram.trim().ifBlank { null },
                    email = email.trim().ifBlank { null },
                  )
                }.onSuccess { saved = true }.onFailure { error = it.message }
              }
            })
            if (caps.allowMultiBranch) {
              Text(Copy.Branches.addTitle, color = LansavanColors.fg, fontSize = 13.sp, modifier = Modifier.padding(top = 14.dp))
              branches.forEach { b ->
                Text(b.str("name") ?: Copy.Settings.shop, color = LansavanColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
              }
              LansavanField(newBranchName, { newBranchName = it }, Copy.Branches.name, modifier = Modifier.padding(top = 8.dp))
              LansavanField(newBranchAddress, { newBranchAddress = it }, Copy.Branches.address, modifier = Modifier.padding(top = 8.dp))
              // Adding a branch needs a picked city. With cityId null the click returns before
              // launching, and no error is shown.
              GoldButton(Copy.Branches.add, enabled = newBranchName.isNotBlank() && !branchBusy, onClick = {
                val cid = cityId ?: return@GoldButton
                scope.launch {
                  branchBusy = true
                  error = null
                  // Name and address clear only after createBranch returns. A failed list reload
                  // after a successful create is ignored and leaves the old list shown.
                  runCatching {
                    repository.createBranch(cid, newBranchName.trim(), newBranchAddress.trim().ifBlank { null })
                    newBranchName = ""
                    newBranchAddress = ""
                    runCatching { branches = repository.listBranches() }
                  }.onFailure { error = it.message }
                  branchBusy = false
                }
              }, modifier = Modifier.padding(top = 8.dp))
            }
            if (caps.allowCreateShop) {
              GhostButton(Copy.Settings.createShop, onClick = onCreateShop, modifier = Modifier.padding(top = 8.dp))
            }
          }
        }
      }

      "appearance" -> {
        LuxuryCard {
          Text(Copy.Settings.theme, color = LansavanColors.muted, fontSize = 14.sp)
          FlowRow(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
          ) {
            Pill(Copy.Settings.system, theme == "system") { theme = "system" }
            Pill(Copy.Settings.light, theme == "light") { theme = "light" }
            Pill(Copy.Settings.dark, theme == "dark") { theme = "dark" }
          }
          Spacer(Modifier.height(16.dp))
          Text(Copy.Settings.language, color = LansavanColors.muted, fontSize = 14.sp)
          FlowRow(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
          ) {
            Pill(Copy.Settings.languageOff, locale == "off") { locale = "off" }
            Pill(Copy.Settings.localePersian, locale == "fa") { locale = "fa" }
            Pill(Copy.Settings.localeEnglish, locale == "en") { locale = "en" }
          }
          Spacer(Modifier.height(16.dp))
          Text(Copy.Settings.numerals, color = LansavanColors.muted, fontSize = 14.sp)
          FlowRow(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
          ) {
            Pill(Copy.Settings.numeralsOff, numerals == "off") { numerals = "off" }
            Pill(Copy.Settings.numeralsFa, numerals == "fa") { numerals = "fa" }
            Pill(Copy.Settings.numeralsEn, numerals == "en") { numerals = "en" }
          }
          Spacer(Modifier.height(16.dp))
          ToggleRow(Copy.Settings.highContrast, highContrast) { highContrast = it }
          ToggleRow(Copy.Settings.reducedMotion, reducedMotion) { reducedMotion = it }
          Spacer(Modifier.height(16.dp))
          ToggleRow(Copy.Settings.notifyPush, push) { push = it }
          ToggleRow(Copy.Settings.notifyInApp, inApp) { inApp = it }
          ToggleRow(Copy.Settings.notifySms, sms) { sms = it }
          // The server call runs first, and LansavanUi is updated and persisted only if it returns. A
          // failed save leaves the app-wide settings as they were. Density and type scale are sent
          // back exactly as loaded, since this tab has no control for them.
          GoldButton(Copy.Settings.save, modifier = Modifier.padding(top = 8.dp), onClick = {
            scope.launch {
              saved = false
              error = null
              runCatching {
                repository.updatePreferences(
                  theme = theme,
                  language = locale,
                  densityPercent = densityPercent,
                  typeScale = typeScale,
                  numerals = numerals,
                  highContrast = highContrast,
                  reducedMotion = reducedMotion,
                  push = push,
                  inApp = inApp,
                  sms = sms,
                )
                LansavanUi.theme = theme
                LansavanUi.locale = locale
                LansavanUi.densityPercent = densityPercent
                LansavanUi.typeScale = typeScale
                LansavanUi.numerals = numerals
                LansavanUi.highContrast = highContrast
                LansavanUi.reducedMotion = reducedMotion
                LansavanUi.persist(context)
              }.onSuccess { saved = true }.onFailure { error = it.message }
            }
          })
        }
      }

      else -> {
        LuxuryCard {
          if (!session.hasPassword) {
            Text(Copy.Settings.noPasswordYet, color = LansavanColors.muted, fontSize = 13.sp)
            Spacer(Modifier.height(10.dp))
          } else {
            LansavanField(currentPassword, { currentPassword = it }, Copy.Settings.currentPassword, visualTransformation = PasswordVisualTransformation())
            Spacer(Modifier.height(8.dp))
          }
          LansavanField(newPassword, { newPassword = it }, Copy.Settings.newPassword, visualTransformation = PasswordVisualTransformation())
          Text(Copy.Settings.securityOtpHint, color = LansavanColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
          Spacer(Modifier.height(8.dp))
          // The busy state shows phoneBusy, which this button never sets.
          GhostButton(Copy.Settings.sendSecurityOtp, loading = phoneBusy, onClick = {
            scope.launch {
              runCatching {
                // Each new challenge clears the OTP typed for the previous one.
                passwordChallenge = repository.requestSecurityOtp()
                passwordOtp = ""
              }.onFailure { passwordMsg = it.message }
            }
          })
          Spacer(Modifier.height(8.dp))
          LansavanField(
            passwordOtp,
            { passwordOtp = toEnglishDigits(it).filter { ch -> ch.isDigit() }.take(6) },
            Copy.Settings.securityOtp,
            keyboardType = KeyboardType.Number,
            ltr = true,
          )
          Spacer(Modifier.height(8.dp))
          // Needs a new password of at least 10 characters, a 6-digit OTP and a challenge already
          // issued by the OTP request.
          val canChangePassword = newPassword.length >= 10 && passwordOtp.length == 6 && passwordChallenge.isNotBlank()
          GoldButton(
            if (session.hasPassword) Copy.Settings.changePassword else Copy.Settings.setPassword,
            enabled = canChangePassword,
            onClick = {
              scope.launch {
                runCatching {
                  // Users without a password send null in place of a blank current password.
                  repository.changePassword(currentPassword.ifBlank { null }, newPassword, passwordChallenge, passwordOtp)
                  // Everything is cleared after success, so the next change needs a fresh
                  // challenge and OTP.
                  currentPassword = ""; newPassword = ""; passwordChallenge = ""; passwordOtp = ""
                  passwordMsg = Copy.Settings.passwordChanged
                }.onFailure { passwordMsg = it.message }
              }
            },
          )
          if (session.hasPassword) {
            Spacer(Modifier.height(12.dp))
            Text(Copy.Settings.removePasswordHint, color = LansavanColors.muted, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            GhostButton(Copy.Settings.removePassword, danger = true, onClick = {
              scope.launch {
                runCatching {
                  // Unlike the change call, the current password is sent as typed, even when
                  // blank.
                  repository.removePassword(currentPassword, passwordChallenge, passwordOtp)
                  currentPassword = ""; newPassword = ""; passwordChallenge = ""; passwordOtp = ""
                  passwordMsg = Copy.Settings.passwordRemoved
                }.onFailure { passwordMsg = it.message }
              }
            })
          }
          passwordMsg?.let { Text(it, color = LansavanColors.live, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)) }
          if (caps.allowDeleteAccount) {
            Spacer(Modifier.height(20.dp))
            Text(Copy.Settings.deleteAccount, color = LansavanColors.fg, fontSize = 14.sp)
            Text(Copy.Settings.deleteAccountHint, color = LansavanColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            Spacer(Modifier.height(8.dp))
            // Deletion is two steps: a blank challenge shows the start button, and an issued
            // challenge shows the OTP field.
            if (deleteChallenge.isBlank()) {
              // Shares phoneBusy with the phone-change and security-OTP buttons, so all of them
              // show busy together.
              GhostButton(Copy.Settings.deleteAccount, danger = true, loading = phoneBusy, onClick = {
                scope.launch {
                  phoneBusy = true
                  error = null
                  runCatching {
                    deleteChallenge = repository.startAccountDeletion()
                    deleteOtp = ""
                  }.onFailure { error = it.message }
                  phoneBusy = false
                }
              })
            } else {
              LansavanField(
                deleteOtp,
                { deleteOtp = toEnglishDigits(it).filter { ch -> ch.isDigit() }.take(6) },
                Copy.Settings.securityOtp,
                keyboardType = KeyboardType.Number,
                ltr = true,
              )
              Spacer(Modifier.height(8.dp))
              GhostButton(
                Copy.Settings.deleteAccountConfirm,
                danger = true,
                enabled = deleteOtp.length == 6,
                loading = phoneBusy,
                onClick = {
                  scope.launch {
                    phoneBusy = true
                    error = null
                    runCatching {
                      // The challenge clears only on success. A failed confirm keeps the OTP field
                      // so the code can be retried.
                      repository.confirmAccountDeletion(deleteChallenge, deleteOtp)
                      deleteChallenge = ""
                      deleteOtp = ""
                    }.onFailure { error = it.message }
                    phoneBusy = false
                  }
                },
              )
            }
          }
        }
      }
    }

    Spacer(Modifier.height(16.dp))
    // pendingUpdate is set only by the version check at load.
    if (pendingUpdate != null) {
      GoldButton(Copy.Settings.update, onClick = { updateRelease = pendingUpdate })
      Spacer(Modifier.height(16.dp))
    }
    // saved is shared by all tabs, and each save or phone confirm resets it first.
    if (saved) Text(Copy.Settings.saved, color = LansavanColors.live, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
    LtrText(
      "${Copy.Settings.version} 1.8.5",
      color = LansavanColors.muted.copy(alpha = 0.55f),
      fontSize = 10.sp,
      modifier = Modifier.fillMaxWidth().padding(top = 20.dp, bottom = 4.dp),
    )
  }
}
