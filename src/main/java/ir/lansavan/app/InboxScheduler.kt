package ir.lansavan.app

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

/**
 * Background inbox watch: one one-shot JobScheduler job for InboxJobService at a time. The job
 * queues the next one itself, and only while the app is in the background.
 */
object InboxScheduler {
    private const val JOB_ID = 4201
    private const val DELAY_MS = 2 * 60_000L

    /** Set while the process is in the foreground (ProcessLifecycleOwner start / stop). */
    @Volatile var appInForeground = false

    /** Queues the watch when none is pending and the app is not in the foreground. */
    fun ensure(context: Context) {
        if (!appInForeground && jobs(context).allPendingJobs.none { it.id == JOB_ID }) scheduleWatch(context)
    }

    fun onForeground(context: Context) {
        appInForeground = true
        jobs(context).cancel(JOB_ID)
    }

    fun onBackground(context: Context) {
        appInForeground = false
        scheduleWatch(context)
    }

    fun scheduleWatch(context: Context) {
        val job = JobInfo.Builder(JOB_ID, ComponentName(context, InboxJobService::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setMinimumLatency(DELAY_MS)
            .build()
        jobs(context).schedule(job)
    }

    private fun jobs(context: Context) = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
}

/**
 * One inbox check: new push items become notifications (each shown once by ChatNotifier) and
 * unread chat messages raise the chat alert. Nothing happens without tokens; it never throws.
 */
suspend fun pollInbox(context: Context) {
    val repo = (context.applicationContext as? LansavanApplication)?.container?.repo ?: return
    val session = repo.sessionState.value
    if (session.accessToken == null && session.refreshToken == null) return
    runCatching {
        repo.pushInbox().forEach { item ->
            val id = item.str("id") ?: return@forEach
            val type = item.str("type")
            ChatNotifier.showInbox(context, id, item.str("title") ?: CopyFallback.title(type), item.str("body").orEmpty(), type)
        }
    }
    runCatching { repo.chatUnreadCount().let { if (it > 0) ChatNotifier.showIncoming(context, it) } }
}
