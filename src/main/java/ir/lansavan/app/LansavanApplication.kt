package ir.lansavan.app

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import ir.lansavan.app.ui.LansavanUi
import ir.lansavan.app.ui.resolveSystemDark

/**
 * کلاس Application: نقطهٔ شروع فرآیند.
 *
 * `onCreate` اینجا اجرا می‌شود، پیش از ساخت هر Activity. ما `AppContainer` را
 * اینجا می‌سازیم تا وابستگی‌ها در یک مکان مقداردهی شوند.
 */
class LansavanApplication : Application() {

    /**
     * کانتینر تزریق وابستگی (DI).
     */
    lateinit var container: AppContainer
        /**
         * Only onCreate assigns this; reading it before onCreate throws
         * UninitializedPropertyAccessException.
         */
        private set

    // موتور تم را پیش از اولین فریم مقداردهی می‌کند، سپس کانتینر، زمان‌بند صندوق
    // پس‌زمینه و ناظر چرخهٔ حیات فرآیند را راه می‌اندازد.
    override fun onCreate() {
        super.onCreate()
        // هیچ خطای مقداردهی نباید اپ را هنگام باز شدن متوقف کند.
        try {
            LansavanUi.load(this)
            LansavanUi.resolvedDark = when (LansavanUi.theme) {
                "light" -> false
                "dark" -> true
                else -> resolveSystemDark(this)   // تم سیستم
            }
        } catch (_: Throwable) { /* خطا نادیده گرفته می‌شود */ }
        // Built outside any try block, so a failure here is not swallowed like the theme and
        // scheduler steps.
        container = AppContainer(this)
        // کانال اعلان و زمان‌بند پس‌زمینه.
        try {
            InboxScheduler.ensure(this)
            ChatNotifier.ensureChannel(this)
        } catch (_: Throwable) { /* خطا نادیده گرفته می‌شود */ }
        try {
            // Process-level callbacks: onStart fires when the first activity starts and onStop
            // when the app leaves the foreground, not per activity.
            ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) = InboxScheduler.onForeground(this@LansavanApplication)
                override fun onStop(owner: LifecycleOwner) = InboxScheduler.onBackground(this@LansavanApplication)
            })
            // اگر فرآیند بدون آمدن اپ به foreground شروع شده، Watch را زمان‌بندی کن.
            val app = this
            // Posting defers the state check to a later main-thread message instead of reading it
            // while onCreate is still running.
            Handler(Looper.getMainLooper()).post {
                if (!ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    InboxScheduler.scheduleWatch(app)
                }
            }
        } catch (_: Throwable) { /* خطا نادیده گرفته می‌شود */ }
    }
}
