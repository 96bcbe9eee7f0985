/*
 * Builds the settings screen and the notifications screen on top of LansavanRepository.
 * SettingsScreen keeps every editable value in a remembered state holder that it creates itself,
 * and passes the holders to the per-tab content functions so they can read and write the same
 * values. On first composition, one effect loads capabilities, preferences, the shop, branches,
 * cities and the latest Android release, and copies them into those holders. persistPrefs writes
 * appearance values to LansavanUi and saves them on the device before it sends them with the
 * notification flags to the server. NotificationsScreen loads the list once, and after marking
 * everything read it reloads the list so each row's read state comes from the server.
 */
package ir.lansavan.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.lansavan.app.BuildConfig
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.Session
import ir.lansavan.app.bool
import ir.lansavan.app.cityLabel
import ir.lansavan.app.cityNameStartsWith
import ir.lansavan.app.formatCount
import ir.lansavan.app.int
import ir.lansavan.app.num
import ir.lansavan.app.obj
import ir.lansavan.app.str
import ir.lansavan.app.toEnglishDigits
import ir.lansavan.app.toJalaliDateTime
import ir.lansavan.app.userMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Settings with profile, appearance, security and support tabs. State is seeded from the session and
 * LansavanUi, then refreshed from the server at load.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(repository: LansavanRepository, session: Session, onCreateShop: () -> Unit) {
  // Jobs launched from this scope are cancelled when SettingsScreen leaves composition, so a save
  // or OTP request still running at that point is dropped.
  val scope = rememberCoroutineScope()
  val context = LocalContext.current
  // Only "profile", "appearance", "security" and "support" are ever assigned here; the security
  // card is drawn by the else branch of the when below.
  var tab by remember { mutableStateOf("profile") }
  // Most values are declared twice: the holder is what gets passed to helper functions, and the
  // delegated var is what this function reads and assigns, and both point at the same state.
  val savedState = remember { mutableStateOf(false) }
  var saved by savedState
  // Seeded from the session and overwritten again by the session-keyed effect below whenever the
  // session's email or shop name changes.
  val emailState = remember { mutableStateOf(session.userEmail ?: "") }
  var email by emailState
  // The appearance holders start from LansavanUi's current values, so the controls show the
  // device's settings until the server preferences arrive.
  val themeState = remember { mutableStateOf(LansavanUi.theme) }
  var theme by themeState
  val densityPercentState = remember { mutableIntStateOf(LansavanUi.densityPercent) }
  var densityPercent by densityPercentState
  val typeScaleState = remember { mutableIntStateOf(LansavanUi.typeScale) }
  var typeScale by typeScaleState
  val numeralsState = remember { mutableStateOf(LansavanUi.numerals) }
  var numerals by numeralsState
  val localeState = remember { mutableStateOf(LansavanUi.locale) }
  val highContrastState = remember { mutableStateOf(LansavanUi.highContrast) }
  var highContrast by highContrastState
  val reducedMotionState = remember { mutableStateOf(LansavanUi.reducedMotion) }
  var reducedMotion by reducedMotionState
  val pushState = remember { mutableStateOf(true) }
  var push by pushState
  val inAppState = remember { mutableStateOf(true) }
  var inApp by inAppState
  val smsState = remember { mutableStateOf(false) }
  var sms by smsState
  val currentPasswordState = remember { mutableStateOf("") }
  var currentPassword by currentPasswordState
  val newPasswordState = remember { mutableStateOf("") }
  var newPassword by newPasswordState
  val passwordMsgState = remember { mutableStateOf("") }
  var passwordMsg by passwordMsgState
  val passwordOtpState = remember { mutableStateOf("") }
  var passwordOtp by passwordOtpState
  val passwordChallengeState = remember { mutableStateOf("") }
  var passwordChallenge by passwordChallengeState
  val shopNameState = remember { mutableStateOf(session.shopName ?: "") }
  var shopName by shopNameState
  val shopTypeState = remember { mutableStateOf("retailer") }
  var shopType by shopTypeState
  val shopAddressState = remember { mutableStateOf("") }
  var shopAddress by shopAddressState
  val shopDescriptionState = remember { mutableStateOf("") }
  var shopDescription by shopDescriptionState
  // Starting from the repository's last capabilities lets the tab pills and gated buttons render
  // correctly before platformCapabilities returns.
  val capsState = remember { mutableStateOf(repository.lastCapabilities) }
  var caps by capsState
  val secondaryPhoneState = remember { mutableStateOf("") }
  var secondaryPhone by secondaryPhoneState
  val landlineState = remember { mutableStateOf("") }
  var landline by landlineState
  val telegramState = remember { mutableStateOf("") }
  var telegram by telegramState
  val instagramState = remember { mutableStateOf("") }
  var instagram by instagramState
  // A non-null cityId means a city has been picked, and cityOptions stays empty while it is set.
  val cityIdState = remember { mutableStateOf<String?>(null) }
  var cityId by cityIdState
  val cityQueryState = remember { mutableStateOf("") }
  var cityQuery by cityQueryState
  val citiesState = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
  var cities by citiesState
  // Both coordinates stay null until a shop response carries a location object.
  val shopLatState = remember { mutableStateOf<Double?>(null) }
  var shopLat by shopLatState
  val shopLngState = remember { mutableStateOf<Double?>(null) }
  var shopLng by shopLngState
  val shopLocationMsgState = remember { mutableStateOf<String?>(null) }
  val errorState = remember { mutableStateOf<String?>(null) }
  var error by errorState
  // pendingUpdate holds a release newer than this build, and updateRelease is set only when the
  // user opens it, which switches the screen to the update gate.
  var pendingUpdate by remember { mutableStateOf<JsonObject?>(null) }
  var updateRelease by remember { mutableStateOf<JsonObject?>(null) }
  val phoneStepState = remember { mutableStateOf("idle") }
  val newPhoneState = remember { mutableStateOf("") }
  val phoneOtpState = remember { mutableStateOf("") }
  val phoneChallengeState = remember { mutableStateOf("") }
  val phoneTokenState = remember { mutableStateOf("") }
  val phoneBusyState = remember { mutableStateOf(false) }
  var phoneBusy by phoneBusyState
  val newBranchNameState = remember { mutableStateOf("") }
  val branchesState = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
  var branches by branchesState
  val transferPhoneState = remember { mutableStateOf("") }
  val confirmCloseState = remember { mutableStateOf(false) }
  val ticketsState = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
  val tickets by ticketsState
  val ticketViewState = remember { mutableStateOf("tickets") }
  var ticketView by ticketViewState
  val ticketSubjectState = remember { mutableStateOf("") }
  var ticketSubject by ticketSubjectState
  val ticketBodyState = remember { mutableStateOf("") }
  var ticketBody by ticketBodyState
  val ticketSendingState = remember { mutableStateOf(false) }
  val ticketSending by ticketSendingState
  val ownRoleState = remember { mutableStateOf("dealer") }
  val shopSavingState = remember { mutableStateOf(false) }
  // A blank challenge means no delete OTP has been requested yet; a non-blank one swaps the delete
  // button for the OTP field and confirm button.
  val deleteChallengeState = remember { mutableStateOf("") }
  var deleteChallenge by deleteChallengeState
  val deleteOtpState = remember { mutableStateOf("") }
  var deleteOtp by deleteOtpState

  // Keyed on the two session values, so a session change replaces whatever the user had typed into
  // the email and shop name fields.
  LaunchedEffect(session.userEmail, session.shopName) {
    email = session.userEmail ?: ""
    shopName = session.shopName ?: ""
  }

  // Runs once per entry into composition. The outer runCatching ends the block at the first
  // failure from preferences, shopMe or androidRelease without setting error, and the steps after
  // that failure do not run.
  LaunchedEffect(Unit) {
    runCatching {
      // Wrapped on its own, so a capabilities failure keeps the seeded caps and the load carries
      // on.
      runCatching { caps = repository.platformCapabilities() }
      // A null preferences response skips this block, leaving both the local holders and
      // LansavanUi unchanged. Inside it, any key missing from the response keeps the current value
      // through the elvis fallbacks.
      repository.preferences()?.let { p ->
        theme = p.str("theme") ?: theme
        // Density and type scale are read through the LansavanUi coerce helpers rather than taken raw
        // from the response.
        densityPercent = LansavanUi.coerceDensityPercent(p)
        typeScale = LansavanUi.coerceTypeScale(p)
        numerals = p.str("numerals") ?: numerals
        highContrast = p.bool("highContrast") ?: highContrast
        reducedMotion = p.bool("reducedMotion") ?: reducedMotion
        // A missing notifications object leaves all three flags as they were.
        p.obj("notifications")?.let { n ->
          push = n.bool("push") ?: push
          inApp = n.bool("inApp") ?: inApp
          sms = n.bool("sms") ?: sms
        }
        // Server values are pushed into LansavanUi and persisted so the rest of the app matches the
        // server. Locale is not read from this response, so LansavanUi.locale is written only by the
        // language picker.
        LansavanUi.theme = theme
        LansavanUi.densityPercent = densityPercent
        LansavanUi.typeScale = typeScale
        LansavanUi.numerals = numerals
        LansavanUi.highContrast = highContrast
        LansavanUi.reducedMotion = reducedMotion
        LansavanUi.persist(context)
      }
      // Name and type fall back to their current values, while the address, description and
      // contact fields are reset to empty when the server omits them.
      repository.shopMe()?.let { s ->
        shopName = s.str("name") ?: shopName
        shopType = s.str("type") ?: shopType
        shopAddress = s.str("address") ?: ""
        shopDescription = s.str("description") ?: ""
        secondaryPhone = s.str("secondaryPhone") ?: ""
        landline = s.str("landline") ?: ""
        telegram = s.str("telegram") ?: ""
        instagram = s.str("instagram") ?: ""
        // cityQuery shows the label of the saved city, and a "—" label is treated as no city name.
        cityId = s.obj("city")?.str("id")
        cityQuery = cityLabel(s.obj("city")).takeIf { it != "—" } ?: ""
        // Without a location object the previous coordinates are kept rather than cleared.
        s.obj("location")?.let {
          shopLat = it.num("lat")
          shopLng = it.num("lng")
        }
      }
      // Branches and cities are each wrapped separately, so either list can fail and stay empty
      // without stopping the release check.
      runCatching { branches = repository.listBranches() }
      runCatching { cities = repository.cities() }
      // offer an update only for a release newer than this build
      val release = repository.androidRelease()
      // A null release or a missing versionCode gives 0. For example, a release with versionCode
      // 42 against a build with VERSION_CODE 41 sets pendingUpdate, while 41 against 41 does not.
      val code = release?.int("versionCode") ?: 0
      if (code > BuildConfig.VERSION_CODE) pendingUpdate = release
    }
  }

  // Set by the appearance content while a slider is being dragged; the Column's verticalScroll
  // reads it to stop the page from scrolling under the drag.
  val sliderDraggingState = remember { mutableStateOf(false) }
  var sliderDragging by sliderDraggingState

  // "distributor" is listed only while the shop already has that type, so the current value can
  // still be shown but cannot be newly picked. With shopType "retailer" there are three options;
  // with "distributor" there are four.
  val shopTypes = remember(shopType) {
    listOf("retailer", "wholesaler", "importer") +
      if (shopType == "distributor") listOf("distributor") else emptyList()
  }
  // Once a city is chosen the suggestions disappear. Otherwise the cities are filtered by the name
  // prefix and cut to the first 24 in list order, so 100 matches show only 24.
  val cityOptions = remember(cityQuery, cities, cityId) {
    if (cityId != null) emptyList()
    else cities.filter { cityNameStartsWith(it, cityQuery) }.take(24)
  }

  // the update gate replaces the whole screen while it is open
  if (updateRelease != null) {
    // forceUpdate counts only when the field is literally true, and a missing value means the gate
    // can be dismissed. The dismiss callback clears updateRelease but leaves pendingUpdate, so the
    // update button comes back.
    UpdateGate(repository, updateRelease!!, updateRelease?.bool("forceUpdate") == true) {
      updateRelease = null
    }
    // Returning here skips the whole settings layout while the gate is open.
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
    // One error slot is shared by every tab and by the load effect's helpers, so a message from
    // one tab stays visible after switching tabs.
    ErrorText(error)
    FlowRow(
      modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Pill(Copy.Settings.profileTab, tab == "profile") { tab = "profile" }
      Pill(Copy.Settings.appearanceTab, tab == "appearance") { tab = "appearance" }
      Pill(Copy.Settings.securityTab, tab == "security") { tab = "security" }
      // The support pill appears only when capabilities allow tickets.
      if (caps.allowSupportTickets) Pill(Copy.Help.support, tab == "support") { tab = "support" }
    }

    when (tab) {
      "profile" -> {
        LuxuryCard {
          // The call returns a function, and that function is invoked with this card's receiver so
          // the profile content lays out inside the card.
          SettingsScreenColumnContent(session, scope, repository, phoneStepState, capsState, phoneBusyState, errorState, phoneChallengeState, phoneOtpState, phoneTokenState, newPhoneState, savedState)(this)
        }

        Spacer(Modifier.height(16.dp))
        SectionTitle(Copy.Settings.shop)
        // With no shop, the shop editor is not shown; the create button appears only when the
        // capability allows creating shops.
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
            SettingsShopColumnContent(
              cityOptions, scope, repository, onCreateShop, shopNameState, shopTypes, shopTypeState, cityQueryState, cityIdState,
              citiesState, shopLatState, shopLngState, shopLocationMsgState, shopAddressState, shopDescriptionState, secondaryPhoneState,
              landlineState, telegramState, instagramState, emailState, capsState, shopSavingState, errorState, savedState,
              newBranchNameState, branchesState, ownRoleState, transferPhoneState, confirmCloseState,
            )(this)
          }
        }
      }

      "appearance" -> {
        LuxuryCard {
          // with(...) { invoke() } calls the value returned by SettingsColumnContent with that
          // value as receiver, drawing the appearance controls in this card.
          with(
            SettingsColumnContent(
              context, scope, repository, localeState, numeralsState, themeState, densityPercentState, typeScaleState, highContrastState,
              reducedMotionState, inAppState, pushState, smsState, savedState, errorState, sliderDraggingState,
            ),
          ) { invoke() }
        }
      }

      "support" -> {
        // Because this effect sits inside the support branch, it runs again each time the tab is
        // re-entered, so tickets are reloaded on every visit.
        LaunchedEffect(Unit) { LoadSupportTickets(repository, ticketsState, errorState)() }
        LuxuryCard {
          // ticketView "tickets" shows the list; any other value shows the new-ticket form, and
          // the send button switches the view to "new".
          if (ticketView == "tickets") {
            SectionTitle(Copy.Help.tickets)
            if (tickets.isEmpty()) MutedText(Copy.Help.empty)
            tickets.forEach { row ->
              with(TicketRowContent(row)) { invoke() }
              Spacer(Modifier.height(10.dp))
            }
            GoldButton(Copy.Help.send, modifier = Modifier.padding(top = 8.dp), onClick = { ticketView = "new" })
          } else {
            MutedText(Copy.Help.supportBody)
            LansavanField(ticketSubject, { ticketSubject = it }, Copy.Help.subject, modifier = Modifier.padding(top = 8.dp))
            LansavanField(ticketBody, { ticketBody = it }, Copy.Help.body, modifier = Modifier.padding(top = 8.dp), singleLine = false, minLines = 4)
            // Sending needs both a non-blank subject and a non-blank body; the send helper gets
            // the view and list holders so it can update them when it finishes.
            GoldButton(Copy.Help.send, modifier = Modifier.padding(top = 8.dp), enabled = ticketSubject.isNotBlank() && ticketBody.isNotBlank(), loading = ticketSending, onClick = {
              scope.launch { SendSupportTicket(repository, ticketSendingState, errorState, ticketSubjectState, ticketBodyState, ticketViewState, ticketsState)() }
            })
          }
        }
      }

      else -> {
        LuxuryCard {
          // An account without a password gets no current-password field, so only the new
          // password, OTP and challenge are required.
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
          GhostButton(Copy.Settings.sendSecurityOtp, loading = phoneBusy, onClick = {
            scope.launch { requestPasswordOtp(repository, passwordChallengeState, passwordOtpState, passwordMsgState) }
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
          // All three conditions must hold: a new password of at least 10 characters, exactly 6
          // OTP digits, and a non-blank challenge from the OTP request. A 9-character password
          // keeps the button disabled.
          val canChangePassword = newPassword.length >= 10 && passwordOtp.length == 6 && passwordChallenge.isNotBlank()
          GoldButton(
            if (session.hasPassword) Copy.Settings.changePassword else Copy.Settings.setPassword,
            enabled = canChangePassword,
            onClick = {
              // Users without a password send null in place of a blank current password. Everything
              // is cleared after success, so the next change needs a fresh challenge and OTP.
              scope.launch { setPasswordAction(repository, currentPasswordState, newPasswordState, passwordChallengeState, passwordOtpState, passwordMsgState) }
            },
          )
          // Removing a password is offered only when one exists, and it uses the same challenge
          // and OTP holders as the change flow.
          if (session.hasPassword) {
            Spacer(Modifier.height(12.dp))
            Text(Copy.Settings.removePasswordHint, color = LansavanColors.muted, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            GhostButton(Copy.Settings.removePassword, danger = true, onClick = {
              scope.launch { clearPasswordAction(repository, currentPasswordState, newPasswordState, passwordChallengeState, passwordOtpState, passwordMsgState) }
            })
          }
          // The password message shows only when it is non-blank, and the password helpers write
          // it through passwordMsgState.
          passwordMsg.takeIf { it.isNotBlank() }?.let { Text(it, color = LansavanColors.live, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)) }
          // The whole delete-account section is hidden unless capabilities allow it.
          if (caps.allowDeleteAccount) {
            Spacer(Modifier.height(20.dp))
            Text(Copy.Settings.deleteAccount, color = LansavanColors.fg, fontSize = 14.sp)
            Text(Copy.Settings.deleteAccountHint, color = LansavanColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            Spacer(Modifier.height(8.dp))
            // A blank deleteChallenge means no OTP has been requested yet, so only the request
            // button is shown.
            if (deleteChallenge.isBlank()) {
              GhostButton(Copy.Settings.deleteAccount, danger = true, loading = phoneBusy, onClick = {
                scope.launch { requestDeleteOtp(repository, phoneBusyState, errorState, deleteChallengeState, deleteOtpState) }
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
                  // Success clears the session, which signs out. A failed confirm keeps the OTP
                  // field so the code can be retried.
                  scope.launch { deleteOwnAccount(repository, phoneBusyState, errorState, deleteChallengeState, deleteOtpState) }
                },
              )
            }
          }
        }
      }
    }

    Spacer(Modifier.height(16.dp))
    // The button appears only after the load effect found a newer release, and tapping it opens
    // the update gate above.
    if (pendingUpdate != null) {
      GoldButton(Copy.Settings.update, onClick = { updateRelease = pendingUpdate })
      Spacer(Modifier.height(16.dp))
    }
    // saved is shared by all tabs: each save and the phone confirm set it.
    if (saved) Text(Copy.Settings.saved, color = LansavanColors.live, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
    // The version name is drawn left-to-right through LtrText so it reads in order inside
    // right-to-left text.
    LtrText(
      "${Copy.Settings.version} ${BuildConfig.VERSION_NAME}",
      color = LansavanColors.muted.copy(alpha = 0.55f),
      fontSize = 10.sp,
      modifier = Modifier.fillMaxWidth().padding(top = 20.dp, bottom = 4.dp),
    )
  }
}

/**
 * These private helpers read a holder's current value, so persistPrefs reads state at the moment
 * it runs rather than a copy taken earlier.
 */
private fun MutableState<String>.sv() = value
private fun MutableIntState.iv() = intValue
private fun MutableState<Boolean>.bv() = value

/**
 * Shows a muted label with its value below; ltr routes the value through LtrText for left-to-right
 * content.
 */
@Composable
internal fun IdentityLine(label: String, value: String, ltr: Boolean = false) {
    Text(label, modifier = Modifier.padding(top = 8.dp), color = LansavanColors.muted, fontSize = 12.sp)
    if (ltr) {
        LtrText(value, LansavanColors.fg, 16.sp, Modifier.padding(top = 2.dp))
    } else {
        Text(value, modifier = Modifier.padding(top = 2.dp), color = LansavanColors.fg, fontSize = 16.sp)
    }
}

// Applies the display preferences locally, then sends them together with the
// notification settings to the repository.
internal fun persistPrefs(
    context: Context,
    scope: CoroutineScope,
    theme: MutableState<String>,
    densityPercent: MutableIntState,
    typeScale: MutableIntState,
    numerals: MutableState<String>,
    highContrast: MutableState<Boolean>,
    reducedMotion: MutableState<Boolean>,
    repository: LansavanRepository,
    inApp: MutableState<Boolean>,
    push: MutableState<Boolean>,
    sms: MutableState<Boolean>,
    saved: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // LansavanUi is updated and persisted before the network call, so the local look changes even
    // if the server update later fails.
    LansavanUi.apply {
        this.theme = theme.sv()
        this.densityPercent = densityPercent.iv()
        this.typeScale = typeScale.iv()
        this.numerals = numerals.sv()
        this.highContrast = highContrast.bv()
        this.reducedMotion = reducedMotion.bv()
    }
    LansavanUi.persist(context)
    // Launched in the caller's scope, so the request is tied to the composition that owns that
    // scope.
    scope.launch {
        runCatching {
            val prefs = buildJsonObject {
                put("theme", theme.sv())
                put("densityPercent", densityPercent.iv())
                put("typeScale", typeScale.iv())
                // The legacy density string is derived from the percent: 62 gives "compact" and 63
                // gives "comfortable".
                put("density", if (densityPercent.iv() <= 62) "compact" else "comfortable")
                put("numerals", numerals.sv())
                // largeType is true from a type scale of 110 upward, so 109 sends false and 110
                // sends true.
                put("largeType", typeScale.iv() >= 110)
                put("highContrast", highContrast.bv())
                put("reducedMotion", reducedMotion.bv())
                putJsonObject("notifications") {
                    put("inApp", inApp.bv())
                    put("push", push.bv())
                    put("sms", sms.bv())
                    // Email notifications are always sent as false, and this screen has no toggle
                    // for them.
                    put("email", false)
                }
            }
            repository.updatePreferences(prefs)
            // saved becomes true only after updatePreferences returns. A failure leaves saved
            // unchanged and puts the throwable's userMessage into error.
            saved.value = true
        }.onFailure { error.value = it.userMessage() }
    }
}

/** Notifications list + mark read. */
@Composable
fun NotificationsScreen(repository: LansavanRepository, onClose: () -> Unit) {
    // The holder itself goes to reloadNotifications, which replaces its value; items is the
    // delegated read used for counting and the list.
    val itemsState = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val items by itemsState
    // Starts true so the loading box shows until the first fetch attempt ends.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // A notification is unread while it has no "readAt" timestamp.
    val unread = items.count { it.str("readAt").isNullOrBlank() }

    LaunchedEffect(Unit) {
        runCatching { reloadNotifications(repository, itemsState) }
            .onFailure { error = it.userMessage() }
        // Cleared after both success and failure, so a failed load falls through to the empty
        // state below the error text.
        loading = false
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        OverlayHeader(Copy.Settings.notifications, onClose = onClose)

        // The unread count and the mark-all button appear only when at least one item lacks
        // readAt.
        if (unread > 0) {
            Text(
                String.format(Copy.Settings.unreadNotes, unread.formatCount()),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = LansavanColors.accent,
                fontSize = 12.sp,
            )
            Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                // After marking everything read the list is fetched again, so rows lose their
                // "new" badge from the server's readAt values and not from local changes.
                GhostButton(Copy.Settings.markAllRead, onClick = {
                    scope.launch {
                        runCatching {
                            repository.markNotificationsRead()
                            reloadNotifications(repository, itemsState)
                        }.onFailure { error = it.userMessage() }
                    }
                })
            }
        }
        ErrorText(error)
        when {
            loading -> LoadingBox()
            items.isEmpty() -> EmptyState(Copy.Settings.emptyNotes)
            else -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Rows are keyed by id, and an item without an id falls back to its full JSON text
                // as the key.
                items(items, key = { it.str("id") ?: it.toString() }) { item ->
                    NotificationRow(item)
                }
            }
        }
    }
}

@Composable
private fun NotificationRow(item: JsonObject) {
    // Uses the same rule as the screen's counter: a missing or blank readAt means unread.
    val unread = item.str("readAt").isNullOrBlank()
    LuxuryCard {
        if (unread) Badge("new")
        // An item without a title falls back to Copy.name.
        SectionTitle(item.str("title") ?: Copy.name)
        item.str("body")?.let { MutedText(it) }
        // A missing createdAt draws no date line. Read items get Copy.Settings.readSuffix appended
        // after the converted date.
        item.str("createdAt")?.let { createdAt ->
            MutedText(
                if (unread) createdAt.toJalaliDateTime()
                else "${createdAt.toJalaliDateTime()}${Copy.Settings.readSuffix}",
            )
        }
    }
}

/** Fetches the notifications (GET /notifications) into [items]. */
internal suspend fun reloadNotifications(repository: LansavanRepository, items: MutableState<List<JsonObject>>) {
    // Replaces the whole list with the response. Errors are not caught here, so each caller wraps
    // the call in runCatching.
    items.value = repository.notifications()
}
