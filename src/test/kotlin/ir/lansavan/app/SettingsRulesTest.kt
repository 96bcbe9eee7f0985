/*
 * Tests the Settings helpers directly rather than through navigation. The phone-change step
 * functions and persistPrefs run on plain mutable states against an ApiStandIn, and the results
 * are read back through the repository. The capability test composes the profile and shop columns
 * and the update gate around one capabilities state, then changes it and checks which controls
 * appear. appliedFirst wraps the compose rule so pending global snapshot writes are applied before
 * it waits for idle.
 */
package ir.lansavan.app

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import ir.lansavan.app.ui.Copy
import ir.lansavan.app.ui.LansavanUi
import ir.lansavan.app.ui.SettingsScreenColumnContent
import ir.lansavan.app.ui.SettingsShopColumnContent
import ir.lansavan.app.ui.UpdateGate
import ir.lansavan.app.ui.confirmCurrentPhone
import ir.lansavan.app.ui.confirmNewPhone
import ir.lansavan.app.ui.persistPrefs
import ir.lansavan.app.ui.requestNewPhone
import ir.lansavan.app.ui.startPhoneChange
import ir.lansavan.stubs.ApiStandIn
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner

/** The rules the Settings jobs rest on: the phone-change steps, the preferences sent, the capability gates. */
@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    /**
     * createComposeRule hosts setContent in its own activity; it becomes a rule only through
     * appliedFirst below.
     */
    private val compose = createComposeRule()
    @get:Rule val rules = appliedFirst(compose)
    private val standIn = ApiStandIn()
    private val container = ApplicationProvider.getApplicationContext<LansavanApplication>().container
    private val repo get() = container.repo

    @After fun stop() = standIn.stop()

    private fun signIn(phone: String) = runBlocking {
        container.session.setApiBase(standIn.baseUrl)
        repo.verifyOtp(repo.requestOtp(phone), standIn.otpFor(phone)!!)
    }

    /**
     * Shifts every digit up by one and wraps 9 to 0, so "1234" gives "2345" and no digit of the
     * real code survives.
     */
    private fun wrong(code: String) = code.map { '0' + (it - '0' + 1) % 10 }.joinToString("")

    @Test fun phoneChangeStepsHoldTheirStepOnAWrongCodeOrATakenNumber() = runBlocking {
        signIn("+989131000003")
        // The states the step functions read and write, as a Settings screen would hold them; step
        // moves through idle, current, newPhone and newCode.
        val busy = mutableStateOf(false); val error = mutableStateOf<String?>(null); val token = mutableStateOf("")
        val challenge = mutableStateOf(""); val code = mutableStateOf(""); val step = mutableStateOf("idle")
        val newPhone = mutableStateOf("09121234567"); val saved = mutableStateOf(false)

        // Opens the flow for the current phone; step becomes current.
        startPhoneChange(repo, busy, error, challenge, code, step)
        assertEquals("current", step.value)
        code.value = wrong(standIn.otpFor("+989131000003")!!)
        confirmCurrentPhone(repo, busy, error, token, challenge, code, step)
        // A wrong code keeps the step, sets an error and releases busy.
        assertEquals("current", step.value); assertNotNull(error.value); assertFalse(busy.value)
        code.value = standIn.otpFor("+989131000003")!!
        confirmCurrentPhone(repo, busy, error, token, challenge, code, step)
        // The right code moves on and fills token, which the new-phone calls receive.
        assertEquals("newPhone", step.value); assertNull(error.value); assertTrue(token.value.isNotBlank())

        requestNewPhone(repo, "+989151000002", busy, error, token, challenge, code, step) // Sara's number
        // A number already held by another account is refused, and the step stays.
        assertEquals("newPhone", step.value); assertNotNull(error.value)
        requestNewPhone(repo, "+989121234567", busy, error, token, challenge, code, step)
        assertEquals("newCode", step.value)
        code.value = wrong(standIn.otpFor("+989121234567")!!)
        confirmNewPhone(repo, busy, error, token, challenge, code, step, newPhone, saved)
        // A wrong code for the new number also holds the step and saves nothing.
        assertEquals("newCode", step.value); assertFalse(saved.value)
        code.value = standIn.otpFor("+989121234567")!!
        confirmNewPhone(repo, busy, error, token, challenge, code, step, newPhone, saved)
        // Success returns to idle, marks saved and clears the entered number, and the session now
        // holds the new phone.
        assertEquals("idle", step.value); assertTrue(saved.value); assertEquals("", newPhone.value)
        assertEquals("+989121234567", repo.sessionState.value.userPhone)
    }

    @Test fun preferencesSendTheDerivedDensityAndLargeTypeAtTheirBounds() = runBlocking {
        signIn("+989151000002")
        val ctx = ApplicationProvider.getApplicationContext<LansavanApplication>()
        val error = mutableStateOf<String?>(null)
        // Each pair sits just below and then at a boundary: 62 sends compact and 63 comfortable,
        // and 109 sends no large type while 110 does.
        for ((density, type) in listOf(62 to 109, 63 to 110)) {
            // coroutineScope waits for everything persistPrefs launches on this scope before the
            // preferences are read back.
            coroutineScope {
                persistPrefs(
                    ctx, this, mutableStateOf("dark"), mutableIntStateOf(density), mutableIntStateOf(type), mutableStateOf("latin"),
                    mutableStateOf(true), mutableStateOf(false), repo, mutableStateOf(true), mutableStateOf(false), mutableStateOf(true),
                    mutableStateOf(false), error,
                )
            }
            val p = repo.preferences()!!
            assertEquals(if (density == 62) "compact" else "comfortable", p.str("density"))
            assertEquals(type == 110, p.bool("largeType"))
            // The percent itself comes back out of the stored preferences through
            // coerceDensityPercent.
            assertEquals(density, LansavanUi.coerceDensityPercent(p))
            assertEquals(false, p.obj("notifications")!!.bool("email"))
        }
        assertNull(error.value)
        // After the loop, the numerals choice is applied to LansavanUi, and the last density, 63,
        // is kept in the lansavan.ui shared preferences.
        assertEquals("latin", LansavanUi.numerals)
        assertEquals(63, ctx.getSharedPreferences("lansavan.ui", 0).getInt("densityPercent", 0))
    }

    @Test fun capabilitiesGateTheProfileAndShopControlsAndAForcedUpdateHasNoLater() {
        // Every capability named here is off; the flags left out keep their defaults.
        val caps = mutableStateOf(PlatformCapabilities(allowChangePhone = false, allowEditShop = false, allowCreateBranch = false, allowDeleteBranch = false))
        val forced = mutableStateOf(true)
        // A branch in the list, so the delete-branch control has something to appear for.
        val branch = JsonObject(mapOf("id" to JsonPrimitive("b2"), "name" to JsonPrimitive("North")))
        compose.setContent {
            val scope = rememberCoroutineScope()
            fun s(v: String) = mutableStateOf(v)
            Column {
                // Each call returns content that is invoked with the Column's scope as receiver.
                SettingsScreenColumnContent(
                    Session(), scope, repo, s("idle"), caps, mutableStateOf(false), mutableStateOf(null), s(""), s(""), s(""), s(""), mutableStateOf(false),
                )(this)
                SettingsShopColumnContent(
                    emptyList(), scope, repo, {}, s("Shop"), listOf("retailer"), s("retailer"), s(""), mutableStateOf(null), mutableStateOf(emptyList()),
                    mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), s(""), s(""), s(""), s(""), s(""), s(""), s(""), caps,
                    mutableStateOf(false), mutableStateOf(null), mutableStateOf(false), s(""), mutableStateOf(listOf(branch)), s("dealer"), s(""), mutableStateOf(false),
                )(this)
                // forced.value is read inside setContent, so changing it recomposes the gate.
                UpdateGate(repo, JsonObject(emptyMap()), forced.value) {}
            }
        }
        val gated = listOf(
            Copy.Settings.changePhone, Copy.save, Copy.Settings.addBranch, Copy.Settings.deleteBranch, Copy.Settings.createAnotherShop,
            Copy.Settings.changeRole, Copy.Settings.transferShopHint, Copy.Settings.closeShop, Copy.Settings.updateLater,
        )
        fun shown() = gated.filter { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
        // With these flags off and the update forced, none of the gated controls show.
        assertEquals(emptyList<String>(), shown())
        // This call turns on the remaining flags, and the update is no longer forced, so every
        // gated control must then show, in list order. The change-phone, save and branch controls
        // appearing as well means the defaults of the flags this call leaves out permit them.
        caps.value = PlatformCapabilities(allowMultipleShops = true, allowChangeRole = true, allowTransferOwnership = true, allowDeleteShop = true)
        forced.value = false
        compose.waitForIdle()
        assertEquals(gated, shown())
    }
}

/**
 * The compose rule waits for idle before each test; a later test in the same JVM starts with the
 * global snapshot writes of its Application's start still unapplied, so they are applied first.
 */
internal fun appliedFirst(compose: TestRule): TestRule = RuleChain.outerRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            Snapshot.sendApplyNotifications()
            // The compose rule and the test run only after the flush.
            base.evaluate()
        }
    }
}.around(compose)
