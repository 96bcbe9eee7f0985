/*
 * Drives the Settings tab of MainActivity under Robolectric against a new ApiStandIn for each
 * test. It checks both what the screen shows and what the session, the server and device storage
 * hold afterwards. Each test signs a fixture phone in through the repository first, so the
 * activity launches with a stored session. settings() then opens the tab and, optionally, a pill.
 * The helpers node, tap and type each wait for a matching node before acting, so steps run in the
 * order written and a node that never appears fails the test by timeout.
 */
package ir.lansavan.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ir.lansavan.app.ui.Copy
import ir.lansavan.app.ui.LansavanUi
import ir.lansavan.stubs.ApiStandIn
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Settings tab and the notifications sheet, from MainActivity against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val compose = createEmptyComposeRule()
    /**
     * The compose rule is registered with JUnit only through appliedFirst; its own field lets the
     * helpers call it directly.
     */
    @get:Rule val rules = appliedFirst(compose)
    private val standIn = ApiStandIn()
    private val app = ApplicationProvider.getApplicationContext<LansavanApplication>()
    /**
     * These are getters, not stored values, so every read sees the current repository and the
     * latest session snapshot, which the polling checks below rely on.
     */
    private val repo get() = app.container.repo
    private val session get() = repo.sessionState.value

    @After fun stop() = standIn.stop()

    private fun signIn(phone: String) = runBlocking {
        app.container.session.setApiBase(standIn.baseUrl)
        repo.verifyOtp(repo.requestOtp(phone), standIn.otpFor(phone)!!)
    }

    /**
     * Substring matching, so a name or number inside a longer row still counts.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls check for up to 20,000 ms and fails the test by timeout if it never turns true.
     */
    private fun until(check: () -> Boolean) = compose.waitUntil(20_000, check)

    /** The [index]th node that [matcher] finds once it is there, scrolled into view where it lies in a scrolling column. */
    private fun node(matcher: SemanticsMatcher, index: Int): SemanticsNodeInteraction {
        // Waits until at least index + 1 nodes match, so the indexed lookup below stays in range.
        until { compose.onAllNodes(matcher).fetchSemanticsNodes().size > index }
        // runCatching lets a node that lies in no scrolling column be returned unscrolled.
        return compose.onAllNodes(matcher)[index].also { runCatching { it.performScrollTo() } }
    }

    /** Taps the [index]th enabled button or row reading [text]; it may lie under the tab bar. */
    private fun tap(text: String, index: Int = 0) =
        node(hasText(text) and hasClickAction() and !hasSetTextAction() and isEnabled(), index).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Matches an editable field whose text or label contains label and replaces its whole content,
     * so earlier input never remains.
     */
    private fun type(label: String, text: String, index: Int = 0) =
        node(hasText(label, substring = true) and hasSetTextAction(), index).performTextReplacement(text)

    /** Signs [phone] in, opens MainActivity on the Settings tab and, when given, one of its pills. */
    private fun settings(phone: String, pill: String? = null, block: (ActivityScenario<MainActivity>) -> Unit) {
        // Signing in before launch makes MainActivity start with a session already stored.
        signIn(phone)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            until { shows(Copy.Tabs.settings) }
            tap(Copy.Tabs.settings)
            until { shows(Copy.Settings.profileTab) }
            // A pill is tapped only once the profile tab label is on screen.
            pill?.let { tap(it) }
            block(scenario)
        }
    }

    @Test fun profileShowsTheIdentityAndChangesThePhoneInFourSteps() = settings(ALI) {
        until { shows("Ali Moradi") && shows(formatIranMobileDisplay(ALI)) }
        tap(Copy.Settings.changePhone)
        until { shows(Copy.Settings.changePhoneHint) }
        type(Copy.Auth.codeTitle, standIn.otpFor(ALI)!!)
        tap(Copy.Auth.verify)
        until { shows(Copy.Settings.verifyNewPhone) }
        type(Copy.Settings.newPhone, "09121234567")
        tap(Copy.Settings.verifyNewPhone)
        until { shows(Copy.Auth.codeTitle) && standIn.otpFor(NEW) != null }
        type(Copy.Auth.codeTitle, standIn.otpFor(NEW)!!)
        tap(Copy.Auth.verify)
        // Passes only when both the session and the screen carry the new number.
        until { session.userPhone == NEW && shows(formatIranMobileDisplay(NEW)) }
    }

    @Test fun securitySetsAndClearsThePasswordAndDeletesTheAccountBehindCodes() = settings(SARA, Copy.Settings.securityTab) {
        fun code() {
            tap(Copy.Settings.sendSecurityOtp)
            until { shows(Copy.Auth.otpSent) }
            type(Copy.Settings.securityOtp, standIn.otpFor(SARA)!!)
        }
        // Setting a password takes the new password plus a code; removing it below takes the
        // current password plus another code.
        type(Copy.Settings.newPassword, "a-long-secret")
        code()
        tap(Copy.Settings.setPassword)
        until { session.hasPassword && shows(Copy.Settings.removePassword) }
        type(Copy.Settings.currentPassword, "a-long-secret")
        code()
        tap(Copy.Settings.removePassword)
        until { !session.hasPassword }
        tap(Copy.Settings.deleteAccount)
        until { shows(Copy.Settings.deleteAccountConfirm) }
        // index = 1 picks the second security code field, the one the delete confirmation adds.
        type(Copy.Settings.securityOtp, standIn.otpFor(SARA)!!, index = 1)
        tap(Copy.Settings.deleteAccountConfirm)
        // After deletion the app is back on the welcome screen and no access token remains.
        until { shows(Copy.Welcome.cta) }
        assertEquals(null, session.accessToken)
    }

    @Test fun shopSavesItsFieldsBranchesRoleAndTransfers() = settings(REZA) {
        until { shows("Karimi Mobile") }
        // Location is read before editing, so the check after saving shows that saving name and
        // email left it unchanged.
        val location = runBlocking { repo.shopMe() }!!.obj("location")
        type(Copy.Onboarding.shopName, "Karimi Mobile Plus")
        type(Copy.Settings.email, "reza@example.com")
        tap(Copy.save)
        until { session.shopName == "Karimi Mobile Plus" && session.userEmail == "reza@example.com" }
        assertEquals(location, runBlocking { repo.shopMe() }!!.obj("location"))
        type(Copy.Settings.branchName, "North")
        tap(Copy.Settings.addBranch)
        until { shows("North") }
        tap(Copy.Settings.deleteBranch)
        until { !shows("North") }
        tap(Copy.Settings.roleWholesaler)
        tap(Copy.save, index = 1)
        // Read from /auth/me through the raw API, so the check sees the server's role list, which
        // must be exactly wholesaler alone.
        until { app.container.api.get("/auth/me").jsonObject.obj("user")!!.arr("roles").toString() == "[\"wholesaler\"]" }
        // The number is SARA's in local form; once the shop is handed over, this session counts no
        // shops.
        type(Copy.Settings.transferShop, "09151000002")
        tap(Copy.Settings.transferShop)
        until { session.shopCount == 0 }
    }

    @Test fun anotherShopStartsInOnboardingAndClosingTakesTwoTaps() = settings(SARA) { scenario ->
        tap(Copy.Settings.createAnotherShop)
        until { shows(Copy.Onboarding.title) }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        until { !shows(Copy.Onboarding.title) }
        tap(Copy.Settings.closeShop)
        until { shows(Copy.Settings.closeShopConfirm) }
        // The confirmation is showing but the shop is still counted, so the first tap closed
        // nothing.
        assertEquals(1, session.shopCount)
        tap(Copy.Settings.closeShop)
        // with no shop left, the app asks for one through onboarding
        until { session.shopCount == 0 && shows(Copy.Onboarding.title) }
    }

    @Test fun appearanceAppliesLiveKeepsOnTheDeviceAndSendsToTheServer() = settings(ALI, Copy.Settings.appearanceTab) {
        // Choosing Fa first makes the switch to English a real change.
        tap(Copy.Settings.languageFa)
        tap(Copy.Settings.languageEn)
        // English also brings Latin numerals, and the heading turning English shows the change
        // applied live.
        until { LansavanUi.locale == "en" && LansavanUi.numerals == "latin" && session.locale == "en" && shows("Appearance") }
        tap(Copy.Settings.highContrast)
        tap(Copy.Settings.sms)
        // Sets the first node with a SetProgress action to 120; the checks below expect this to be
        // the density percent.
        node(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress), 0).performSemanticsAction(SemanticsActions.SetProgress) { it(120f) }
        until {
            // Polls the server's stored preferences until density, high contrast and the sms flag
            // have all arrived.
            val p = runBlocking { repo.preferences() }!!
            p.int("densityPercent") == 120 && p.bool("highContrast") == true && p.obj("notifications")?.bool("sms") == true
        }
        assertEquals(120, LansavanUi.densityPercent)
        assertTrue(LansavanUi.highContrast)
        // Mode 0 is MODE_PRIVATE; locale and density must also be kept on the device.
        val kept = app.getSharedPreferences("lansavan.ui", 0)
        assertEquals("en", kept.getString("locale", null))
        assertEquals(120, kept.getInt("densityPercent", 0))
    }

    @Test fun notificationsSheetListsWithTheirDateAndMarksAllRead() {
        // SARA starts a conversation first, so that REZA, signed in last, has exactly one
        // notification.
        signIn(SARA)
        runBlocking { repo.startConversation("s1", null, "Hello from Sara") }
        signIn(REZA)
        ActivityScenario.launch(MainActivity::class.java).use {
            until { shows(Copy.Tabs.settings) }
            compose.onNodeWithContentDescription(Copy.Settings.notifications).performSemanticsAction(SemanticsActions.OnClick)
            until { shows("Hello from Sara") }
            val note = runBlocking { repo.notifications() }.single()
            // The sheet shows the notification's createdAt as converted by toJalaliDateTime.
            compose.onNodeWithText(note.str("createdAt")!!.toJalaliDateTime(), substring = true).assertExists()
            tap(Copy.Settings.markAllRead)
            // The button disappears once nothing is unread, and every notification on the server
            // then carries a readAt.
            until { !shows(Copy.Settings.markAllRead) }
            assertTrue(runBlocking { repo.notifications() }.all { it.str("readAt") != null })
        }
    }

    @Test fun supportSendsATicketAndReloadsTheList() = settings(ALI, Copy.Help.support) {
        until { shows(Copy.Help.empty) }
        // The first send tap comes before the subject and body are filled; the second submits
        // them.
        tap(Copy.Help.send)
        type(Copy.Help.subject, "Invoice")
        type(Copy.Help.body, "Please send the invoice.")
        tap(Copy.Help.send)
        until { shows("Please send the invoice.") && !shows(Copy.Help.empty) }
        assertEquals("Invoice", runBlocking { repo.supportTickets() }.single().str("subject"))
    }

    @Test fun appUpdateDownloadsTheApkAndInstallsItThroughASession() = settings(ALI) {
        // Makes canRequestPackageInstalls report true, so installing does not stop at the
        // permission step.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        until { shows(Copy.Settings.update) }
        tap(Copy.Settings.update)
        until { shows(Copy.Settings.updateOptional) }
        tap(Copy.Settings.updateInstall)
        // the shadow's session reports its status to the receiver as soon as it is committed
        fun status() = shadowOf(app).broadcastIntents.singleOrNull { it.component?.className == UpdateInstallReceiver::class.java.name }
        until { status() != null && shows(Copy.Settings.updateInstalling) }
        // The cached update.apk must match, byte for byte, what the release URL serves.
        val apk = URL(runBlocking { repo.androidRelease() }!!.str("url")).readBytes()
        assertArrayEquals(apk, File(app.cacheDir, "update.apk").readBytes())
    }

    private companion object {
        const val ALI = "+989131000003"
        const val SARA = "+989151000002"
        const val REZA = "+989121000001"
        const val NEW = "+989121234567"
    }
}
