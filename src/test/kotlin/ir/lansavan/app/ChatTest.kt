/*
 * Robolectric tests of the chat list, the thread sheet, photo messages, editing, deleting and
 * hiding, plus the Tehran-time formatters. saraWrites sets the API base, signs in as one seller to
 * open a conversation with shop s1 and then signs in as the other, so MainActivity opens as the
 * recipient. Each test waits for Copy strings or content descriptions, then checks the server's
 * view through the same repository after the UI acts. The repository and session belong to the
 * Application's shared container, so each sign-in replaces the one before.
 */
package ir.lansavan.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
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

/** The Chat tab and the thread sheet, Sara (Ahmadi Phone) and Reza (Karimi Mobile) talking through the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * An empty rule, as each test starts MainActivity through ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A new server per test, so conversations and messages start empty.
     */
    private val standIn = ApiStandIn()
    private val container = ApplicationProvider.getApplicationContext<LansavanApplication>().container
    private val repo = container.repo
    // The app's onCreate writes LansavanUi's states, which outlive a test; apply them so Compose starts idle.
    init { Snapshot.sendApplyNotifications() }

    @After fun stop() = standIn.stop()

    /**
     * Requests a code and verifies it with the one the server recorded for that phone.
     */
    private fun signIn(phone: String) = runBlocking { repo.verifyOtp(repo.requestOtp(phone), standIn.otpFor(phone)!!) }

    /** Sara writes to Reza's shop, then Reza is the one signed in; returns the conversation id. */
    private fun saraWrites(text: String): String {
        container.session.setApiBase(standIn.baseUrl)
        signIn("+989151000002")
        // Opens a conversation with shop s1 and returns its id.
        val id = runBlocking { repo.startConversation("s1", null, text) }
        signIn("+989121000001")
        return id
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Goes to the chat tab, opens the row with the sender's shop name, and treats the send button
     * appearing as the sheet being open.
     */
    private fun openThread() {
        compose.waitUntil(10_000) { shows(Copy.Tabs.chat) }
        compose.onNodeWithText(Copy.Tabs.chat).performClick()
        compose.waitUntil(10_000) { shows("Ahmadi Phone") }
        compose.onNodeWithText("Ahmadi Phone").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(Copy.Chat.send).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun aMessageShowsUnreadInTheOthersListUntilReadAndTheReplyGoesBack() {
        // Matches a row that holds both the shop name and a count of 1 formatted like the badge.
        val unreadRow = hasText("Ahmadi Phone") and hasText(formatCount(1))
        val id = saraWrites("Is the S24 still there?")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(10_000) { shows(Copy.Tabs.chat) }
            compose.onNodeWithText(Copy.Tabs.chat).performClick()
            compose.waitUntil(10_000) { shows("Is the S24 still there?") }
            compose.onNode(unreadRow).assertExists()
            openThread()
            compose.onNode(hasSetTextAction() and hasText(Copy.Chat.placeholder)).performTextInput("Yes, two left")
            synchronized(standIn) { // the stand-in holds the first send, so the second tap comes while it is in flight
                repeat(2) { compose.onNodeWithContentDescription(Copy.Chat.send).performClick() }
            }
            compose.waitUntil(10_000) { shows("Yes, two left") }
            compose.onNodeWithContentDescription(Copy.back).performClick()
            // Leaving the thread marks it read, so the row with the count of 1 disappears.
            compose.waitUntil(10_000) { compose.onAllNodes(unreadRow).fetchSemanticsNodes().isEmpty() }
        }
        // Switches back to the first account to check the conversation from its side.
        signIn("+989151000002")
        // single throws unless exactly one conversation has this id.
        val c = runBlocking { repo.conversations() }.single { str(it, "id") == id }
        assertEquals(1, int(c, "unreadCount")) // one message, however quickly send was tapped
        assertEquals("Yes, two left", c.obj("lastMessage")?.str("body"))
    }

    @Test fun aGalleryPhotoGoesOutAsAPhotoMessageThatOpensFullScreen() {
        val id = saraWrites("Photo please")
        val file = File(ApplicationProvider.getApplicationContext<LansavanApplication>().cacheDir, "s24.png")
        // A 40 by 30 PNG in the cache, later handed back as the picked image.
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openThread()
            compose.onNodeWithContentDescription(Copy.Chat.attachPhoto).performClick()
            scenario.onActivity { a ->
                val picker = shadowOf(a).nextStartedActivityForResult
                shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            }
            compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(Copy.Chat.photo).fetchSemanticsNodes().isNotEmpty() }
            // The newest message on the server is of kind image.
            assertEquals("image", runBlocking { repo.messages(id) }.last().str("kind"))
            compose.onAllNodesWithContentDescription(Copy.Chat.photo).onFirst().performClick()
            // The close button appears only once the photo is shown full screen.
            compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(Copy.close).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test fun ownMessagesAreEditedAndDeleted() {
        val id = saraWrites("Price?")
        // The signed-in account replies through the repository before launch, so the thread has a
        // message of its own to edit.
        runBlocking { repo.sendMessage(id, "98 million") }
        ActivityScenario.launch(MainActivity::class.java).use {
            openThread()
            // Waits until the text shows twice, then the last of those nodes is long-pressed.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("98 million").fetchSemanticsNodes().size == 2 }
            compose.onAllNodesWithText("98 million").onLast().performTouchInput { longClick() }
            compose.onNodeWithText(Copy.Chat.edit).performClick()
            compose.onNode(hasSetTextAction() and hasText("98 million")).performTextReplacement("95 million")
            compose.onNodeWithText("ذخیره").performClick()
            compose.waitUntil(10_000) { shows(Copy.Chat.edited) }
            assertEquals("95 million", runBlocking { repo.messages(id) }.last().str("body"))
            compose.onAllNodesWithText("95 million").onLast().performTouchInput { longClick() }
            compose.onNodeWithText(Copy.Chat.deleteMessage).performClick()
            compose.waitUntil(10_000) { shows(Copy.Chat.deleted) }
            // The deleted message stays in the list with its deleted flag set.
            assertEquals(true, runBlocking { repo.messages(id) }.last().bool("deleted"))
        }
    }

    @Test fun hidingAnUnreadConversationTakesItOutOfTheListAndTheUnreadCount() {
        val id = saraWrites("Still open?")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(10_000) { shows(Copy.Tabs.chat) }
            compose.onNodeWithText(Copy.Tabs.chat).performClick()
            compose.waitUntil(10_000) { shows("Ahmadi Phone") }
            // A long press on the row asks for confirmation before hiding.
            compose.onNodeWithText("Ahmadi Phone").performTouchInput { longClick() }
            compose.onNodeWithText(Copy.Chat.hideConfirm).assertExists()
            // More than one node carries the hide label; the last is clicked.
            compose.onAllNodesWithText(Copy.Chat.hide).onLast().performClick()
            compose.waitUntil(10_000) { !shows("Ahmadi Phone") }
        }
        val rows = runBlocking { repo.conversations() }
        assertTrue(rows.none { str(it, "id") == id })
        // The total unread count equals the sum over the rows that remain, so the hidden row's
        // unread message no longer counts.
        assertEquals(rows.sumOf { int(it, "unreadCount") ?: 0 }, runBlocking { repo.chatUnreadCount() })
    }

    @Test fun messageTimesAreTehranWallClockAndDaysTurnAtTehranMidnight() {
        // 20:15 UTC is 23:45 in Tehran, 20:45 UTC is 00:15 of the next day there.
        assertEquals(toPersianDigits("23:45"), formatMessageClock("2024-03-01T20:15:00.000Z"))
        assertEquals(toPersianDigits("2024/03/01"), formatMessageDay("2024-03-01T20:15:00.000Z"))
        assertEquals(toPersianDigits("2024/03/02"), formatMessageDay("2024-03-01T20:45:00.000Z"))
        // A null time gives an empty string rather than throwing.
        assertEquals("", formatMessageTime(null))
    }
}
