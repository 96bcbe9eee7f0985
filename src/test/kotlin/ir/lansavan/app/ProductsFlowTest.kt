/*
 * Runs the stock and buy-request screens in MainActivity against an ApiStandIn, signing in through
 * the repository before launch. Helpers wait for a text, tap its first match after trying to
 * scroll to it, and find text fields by their exact label. Gallery and camera results are fed back
 * through the activity's shadow. After each action the test polls the repository until the change
 * shows up, then checks prices, versions, photo counts, statuses and search results there.
 */
package ir.lansavan.app

import androidx.compose.runtime.snapshots.Snapshot
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ir.lansavan.app.ui.Copy
import ir.lansavan.stubs.ApiStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** My products, adding and editing stock, and buy requests, from MainActivity against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProductsFlowTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Runs in the constructor, before JUnit applies the compose rule and its first idle wait.
     */
    init { Snapshot.sendApplyNotifications() } // the app's start writes display state before any composition
    private val standIn = ApiStandIn()
    private val container = ApplicationProvider.getApplicationContext<LansavanApplication>().container
    private val repo get() = container.repo

    @After fun stop() = standIn.stop()

    private fun signIn(phone: String) {
        container.session.setApiBase(standIn.baseUrl)
        runBlocking { repo.verifyOtp(repo.requestOtp(phone), standIn.otpFor(phone)!!) }
    }

    /**
     * Matches whole texts only, unlike the substring search in the Home tests.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun node(text: String): SemanticsNodeInteraction {
        // Waits up to ten seconds for the text, then takes the first of what may be several
        // matches.
        compose.waitUntil(10_000) { shows(text) }
        return compose.onAllNodesWithText(text).onFirst()
    }
    /**
     * performScrollTo throws for a node outside a scrollable container, so that failure is ignored
     * and the click goes ahead.
     */
    private fun tap(text: String) = node(text).apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Finds the one text field whose text equals the label and brings it into view; more than one
     * match fails.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo()

    /** Picks a catalogue model by search, then its colour and storage. */
    private fun pickModel(query: String, model: String, vararg pills: String) {
        compose.onNode(hasSetTextAction() and hasText(Copy.Compose.catalogHint)).performTextInput(query)
        node(model)
        compose.onAllNodesWithText(model).onLast().performClick() // the picker's, over the Home tab's cards
        pills.forEach { tap(it) }
    }

    private fun openSheet(title: String) {
        compose.onNodeWithText(Copy.Tabs.settings).performClick()
        compose.onNodeWithText(Copy.Tabs.settings).performClick()
        tap(title)
    }

    /**
     * The signed-in user's inventory items, read through the repository rather than from the
     * screen.
     */
    private fun own() = runBlocking { repo.ownInventory() }.items

    /**
     * Ids that an inventory search for Redmi returns, used to tell whether an item is listed.
     */
    private fun searchIds() = runBlocking { repo.searchInventory(InventorySearchFilter(q = "Redmi")) }.items.mapNotNull { it.str("id") }

    @Test fun stockAddedThroughTheFormIsListedVerifiedAndPaused() {
        signIn("+989121000001")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription(Copy.Compose.title).performClick()
            tap(Copy.Compose.inventory)
            pickModel("Redmi", "Xiaomi Redmi Note 13 Pro", "مشکی", "256 GB")
            // Typed in Persian digits with separators; the stored 14,100,000 checks the
            // conversion.
            field(Copy.Compose.wholesale).performTextInput("۱۴,۱۰۰,۰۰۰")
            node(Copy.Compose.hideWholesale) // the start fetched the capabilities; Settings was never opened
            compose.onNodeWithText(Copy.Compose.submitInventory).performClick()
            // Polls the user's inventory until an item of the chosen variant is there.
            compose.waitUntil(10_000) { own().any { it.obj("variant")?.str("id") == "rn13p-256-blk" } }
            val added = own().first { it.obj("variant")?.str("id") == "rn13p-256-blk" }
            assertEquals(14_100_000L, added.obj("pricing")?.long_("wholesalePrice"))
            assertTrue(added.str("id") in searchIds())

            openSheet(Copy.MyProducts.title)
            node("Xiaomi Redmi Note 13 Pro")
            // The new item was just verified and shows its cooldown clock, so the first button is the next item's.
            val older = own()[1].obj("freshness")?.str("lastVerifiedAt")!!
            compose.onAllNodesWithText(Copy.MyProducts.verify).onFirst().performScrollTo().performClick()
            compose.waitUntil(10_000) { own()[1].obj("freshness")?.str("lastVerifiedAt")!! > older }
            Thread.sleep(1_000); compose.waitForIdle() // let the list's reload after the verify land before selecting

            // Scrolls the last scrollable list back to its top, where the select-all toggle sits
            // beside its label.
            compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToIndex(0)
            compose.onAllNodes(isToggleable() and hasAnySibling(hasText(Copy.selectAll))).onFirst().performClick()
            tap(Copy.MyProducts.pause)
            // Select-all must have covered every item: all of them end paused, and the new one
            // drops out of search.
            compose.waitUntil(10_000) { own().all { it.str("status") == "paused" } }
            assertTrue(added.str("id") !in searchIds())
        }
    }

    @Test fun editSavesWithItsVersionAndPhotosFromTheGalleryAndTheCamera() {
        signIn("+989121000001")
        // Captured before launch; its version is the baseline the save must raise by one.
        val before = own().first()
        val app = ApplicationProvider.getApplicationContext<LansavanApplication>()
        val photo = File(app.cacheDir, "shot.png")
        // An 8×8 PNG in the cache directory is the image for both the gallery and the camera.
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Granted beforehand so the app's camera permission check passes.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val photos = { compose.onAllNodesWithContentDescription(Copy.Compose.photos).fetchSemanticsNodes().size }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openSheet(Copy.MyProducts.title)
            tap(Copy.MyProducts.editAction)
            tap(Copy.Compose.gallery)
            scenario.onActivity { a ->
                val picker = shadowOf(a).nextStartedActivityForResult
                shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            }
            compose.waitUntil(10_000) { photos() == 1 }
            // The camera writes its shot into the app's FileProvider URI that createCaptureUri made.
            tap(Copy.Compose.camera)
            scenario.onActivity { a ->
                val camera = shadowOf(a).nextStartedActivityForResult
                // Copies the PNG into the URI the camera intent carries in EXTRA_OUTPUT, then
                // answers OK with an empty intent, since the shot is already at that URI.
                a.contentResolver.openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!)!!.use { photo.inputStream().copyTo(it) }
                shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
            }
            compose.waitUntil(10_000) { photos() == 2 }
            field(Copy.Compose.quantity).performTextReplacement("9")
            // Waits until the Save node no longer has the Disabled property after the quantity
            // change.
            compose.waitUntil(10_000) { compose.onNodeWithText(Copy.MyProducts.save).fetchSemanticsNode().config.contains(SemanticsProperties.Disabled).not() }
            compose.onNodeWithText(Copy.MyProducts.save).performClick()
            // The version rising by exactly one shows the edit was accepted with the item's
            // version.
            compose.waitUntil(10_000) { own().first { it.str("id") == before.str("id") }.int_("version") == before.int_("version")!! + 1 }
            val after = own().first { it.str("id") == before.str("id") }
            assertEquals(9, after.int_("quantityTotal"))
            // Two images: one from the gallery and one from the camera.
            assertEquals(2, after.arr("images")?.size)
        }
    }

    @Test fun buyRequestIsCreatedEditedAndDeleted() {
        signIn("+989131000003")
        // Fetches the buyer's own requests again on each call.
        val mine = { runBlocking { repo.buyRequests("own") } }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription(Copy.Compose.title).performClick()
            tap(Copy.Compose.request)
            pickModel("Galaxy A55", "Samsung Galaxy A55")
            compose.onNodeWithText(Copy.Compose.submitRequest).performClick()
            compose.waitUntil(10_000) { mine().size == 1 }
            // Picking Galaxy A55 in the catalogue stores model id a55.
            assertEquals("a55", mine().single().str("modelId"))

            openSheet(Copy.MyRequests.title)
            tap(Copy.MyRequests.editAction)
            field(Copy.Compose.quantity).performTextReplacement("3")
            compose.onNodeWithText(Copy.MyRequests.save).performClick()
            compose.waitUntil(10_000) { mine().single().int_("quantity") == 3 }
            // My requests reloads once the edit sheet closes.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("${Copy.Compose.quantity} ${formatCount(3)}", substring = true).fetchSemanticsNodes().isNotEmpty() }

            tap(Copy.MyRequests.delete)
            node(Copy.MyRequests.deleteConfirm)
            // The last delete text is the confirmation's button, shown over the list's own delete
            // action.
            compose.onAllNodesWithText(Copy.MyRequests.delete).onLast().performClick()
            compose.waitUntil(10_000) { mine().isEmpty() }
        }
    }
}
