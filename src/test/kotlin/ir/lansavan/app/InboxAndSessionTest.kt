/*
 * Checks the background inbox job and the token rules. Sign-in goes through the app's repository
 * against an ApiStandIn. The job tests schedule the job on going to the background, start it by
 * hand on fresh service instances and wait on the service's finished flag. They then count posted
 * notifications through the notification manager's shadow. The lifecycle test watches the job
 * appear in the scheduler only after the activity stops. The session tests change tokens locally
 * or on the server, then check what the repository refreshes, restores or clears.
 */
package ir.lansavan.app

import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ir.lansavan.stubs.ApiStandIn
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sun.misc.Unsafe

/** The background inbox job and the session rules, through the app's own ApiClient against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class InboxAndSessionTest {
    @get:Rule val compose = createEmptyComposeRule() // holds the Welcome screen's endless animations to its clock
    /**
     * The constructor runs before JUnit applies the rule, so this flush lands before the compose
     * rule first waits for idle.
     */
    init { Snapshot.sendApplyNotifications() } // the app's start writes display state before any composition
    private val standIn = ApiStandIn()
    private val app = ApplicationProvider.getApplicationContext<LansavanApplication>()
    private val session = app.container.session
    private val repo = app.container.repo

    @After fun stop() = standIn.stop()

    /**
     * Setting the API base inside the helper lets any test call it as its first step.
     */
    private fun signIn(phone: String) = runBlocking {
        session.setApiBase(standIn.baseUrl)
        repo.verifyOtp(repo.requestOtp(phone), standIn.otpFor(phone)!!)
    }

    /** JobParameters has no public constructor; the service only hands it back to jobFinished. */
    private fun jobParameters(): JobParameters {
        // allocateInstance creates the object without running any constructor, so every field
        // holds its default value.
        val f = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }
        return (f.get(null) as Unsafe).allocateInstance(JobParameters::class.java) as JobParameters
    }

    @Test fun theInboxJobTurnsPushItemsAndUnreadChatIntoNotificationsOnce() {
        signIn("+989151000002")
        // One account opens a conversation with a message; the next sign-in makes a second account
        // the one the job runs for.
        runBlocking { repo.startConversation("s1", null, "Is the S24 still there?") }
        signIn("+989121000001")
        InboxScheduler.onBackground(app)
        val jobs = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // After going to the background, exactly one job is pending, and it targets
        // InboxJobService.
        assertEquals(InboxJobService::class.java.name, jobs.allPendingJobs.single().service.className)

        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Two runs on fresh service instances: the first posts the notifications, and the second
        // must post nothing more.
        repeat(2) {
            val service = Robolectric.buildService(InboxJobService::class.java).create().get()
            service.onStartJob(jobParameters())
            val deadline = System.currentTimeMillis() + 10_000
            // onStartJob returns before the work ends, so this polls the shadow's finished flag
            // every 50 ms for up to ten seconds.
            while (!shadowOf(service).isJobFinished && System.currentTimeMillis() < deadline) Thread.sleep(50)
            assertTrue(shadowOf(service).isJobFinished)
        }
        // One push item (the message) on the chat channel, and the chat unread alert; the second run adds none.
        val posted = notifications.allNotifications
        assertEquals(2, posted.size)
        assertTrue(posted.all { it.channelId == "lansavan.chat" })
        // "android.text" is the key of Notification.EXTRA_TEXT, the body text of a notification.
        assertTrue(posted.any { it.extras.getString("android.text") == "Is the S24 still there?" })
    }

    @Test fun theInboxWatchRestsWhileTheAppIsOpenAndIsQueuedWhenItLeaves() {
        session.setApiBase(standIn.baseUrl)
        // Android creates the manifest's providers at process start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "ir.lansavan.app.androidx-startup")
        val jobs = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            assertTrue(InboxScheduler.appInForeground)
            // Job 4201 is not pending while the activity is open; moving to CREATED stops the
            // activity, and after the delay the job is queued.
            assertTrue(jobs.allPendingJobs.none { it.id == 4201 })
            scenario.moveToState(Lifecycle.State.CREATED)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // ProcessLifecycleOwner delays its stop
            assertTrue(jobs.allPendingJobs.any { it.id == 4201 })
        }
    }

    @Test fun anExpiredAccessTokenIsRefreshedAndTheCallRetriedOnce() {
        signIn("+989151000002")
        val (access, refresh) = session.accessToken to session.refreshToken
        standIn.expireAccessTokens()
        // After expireAccessTokens the call still returns 0, and both tokens differ from those
        // captured, so it went through after a refresh that also replaced the refresh token.
        assertEquals(0, runBlocking { repo.chatUnreadCount() })
        assertNotEquals(access, session.accessToken)
        assertNotEquals(refresh, session.refreshToken)
    }

    @Test fun restoreWithOnlyARefreshTokenGetsANewAccessToken() {
        signIn("+989151000002")
        // Keeps only the refresh token, so restore() must obtain a new access token and load the
        // user's profile.
        session.setTokens(null, session.refreshToken)
        runBlocking { repo.restore() }
        assertNotNull(session.accessToken)
        assertEquals("Sara Ahmadi", repo.sessionState.value.userName)
    }

    @Test fun logoutClearsTheSession() {
        signIn("+989151000002")
        runBlocking { repo.logout() }
        assertNull(session.refreshToken)
        // Both the stored refresh token and the published session state end up null.
        assertNull(repo.sessionState.value.accessToken)
        assertNull(repo.sessionState.value.userName)
    }
}
