/*
 * Runs an inbox poll as a scheduled job on an IO coroutine. After the poll, it schedules the next
 * watch only while the app is in the background. It then reports the job as finished without
 * asking for a retry.
 */
package ir.lansavan.app

import android.app.job.JobParameters
import android.app.job.JobService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class InboxJobService : JobService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onStartJob(params: JobParameters): Boolean {
        scope.launch {
            pollInbox(applicationContext)
            if (!InboxScheduler.appInForeground) InboxScheduler.scheduleWatch(applicationContext)
            jobFinished(params, false)
        }
        // Returning true tells the system the work continues on the coroutine until jobFinished is
        // called.
        return true
    }

    /**
     * true asks the system to reschedule; the running poll is cancelled, and the scope ends with the service.
     */
    override fun onStopJob(params: JobParameters): Boolean { scope.coroutineContext.cancelChildren(); return true }

    override fun onDestroy() { scope.cancel(); super.onDestroy() }
}
