/*
 * Builds and posts local notifications. showIncoming and showInbox each choose a notification id,
 * a channel and text, then pass them to show. show recreates the channels, wraps a tap intent for
 * MainActivity and posts the notification. showIncoming always uses one fixed id, so each call
 * replaces the earlier unread-count notification. showInbox derives the id from the item id and
 * records the item in shared preferences before posting.
 */
package ir.lansavan.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import ir.lansavan.app.ui.Copy

/** Posts local notifications for new chat messages and inbox events on dedicated
 *  chat, deal and alert channels. Each inbox item is shown at most once. */
object ChatNotifier {
    /**
     * Channel ids: the system keeps user settings per id, so renaming an id creates a new channel.
     */
    private const val CHAT_CHANNEL = "lansavan.chat"
    private const val DEAL_CHANNEL = "lansavan.deals"
    private const val ALERT_CHANNEL = "lansavan.alerts"
    /**
     * A fixed id, so each unread-count notification replaces the last one instead of stacking.
     */
    private const val CHAT_ID = 42
    /**
     * An ARGB literal; it is converted with toInt because the hex value is larger than Int's range
     * and is typed as Long.
     */
    private const val GOLD = 0xFFC4A574.toInt()

    fun ensureChannel(context: Context) {
        // Channels exist only from API 26. Older devices rely on the priority that show sets on
        // the builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Creating a channel that already exists keeps the user's importance and other changes, so
        // show can safely call this on every post.
        val chat = NotificationChannel(CHAT_CHANNEL, Copy.Tabs.chat, NotificationManager.IMPORTANCE_HIGH).apply {
            description = Copy.Chat.unreadBadge
            enableLights(true)
            lightColor = GOLD
            enableVibration(true)
            // The values are in milliseconds and alternate off and on: no delay, 40 on, 80 off, 40
            // on.
            vibrationPattern = longArrayOf(0, 40, 80, 40)
        }
        nm.createNotificationChannel(chat)

        val deals = NotificationChannel(DEAL_CHANNEL, Copy.Tabs.deals, NotificationManager.IMPORTANCE_HIGH).apply {
            description = Copy.Deals.detail
            enableLights(true)
            lightColor = GOLD
            enableVibration(true)
            vibrationPattern = longArrayOf(0, 60, 90, 60)
        }
        nm.createNotificationChannel(deals)

        val alerts = NotificationChannel(ALERT_CHANNEL, Copy.Settings.notifications, NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = Copy.Settings.notifications
            setShowBadge(true)
        }
        nm.createNotificationChannel(alerts)
    }

    fun showIncoming(context: Context, unread: Int) {
        show(
            context,
            CHAT_ID,
            CHAT_CHANNEL,
            Copy.Chat.newMessage,
            "${Copy.Chat.unreadBadge}: ${formatCount(unread)}",
            "chat:$unread",
        )
    }

    fun showInbox(
        context: Context,
        id: String,
        title: String,
        body: String,
        type: String?,
    ) {
        // The key is written before posting, so a repeated id is skipped even if posting then
        // fails. Nothing here clears the key.
        val onceKey = "shown:$id"
        val prefs = context.getSharedPreferences("lansavan.inbox", Context.MODE_PRIVATE)
        if (prefs.getBoolean(onceKey, false)) return
        prefs.edit().putBoolean(onceKey, true).apply()
        // A null or unrecognised type falls back to the alert channel.
        val channel = when (type) {
            "offer_received" -> DEAL_CHANNEL
            "offer_accepted" -> DEAL_CHANNEL
            "transaction_status_changed" -> DEAL_CHANNEL
            "message_received" -> CHAT_CHANNEL
            else -> ALERT_CHANNEL
        }
        // The id comes from the item id's hash, so the same item always maps to the same
        // notification slot.
        show(context, id.hashCode().let { kotlin.math.abs(it) }, channel, title, body, id)
    }

    private fun show(
        context: Context,
        id: Int,
        channel: String,
        title: String,
        body: String,
        tag: String,
    ) {
        ensureChannel(context)
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top instead of stacking a new
        // one.
        val open = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The request code is the notification id, so each notification gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes an existing one with the same id.
        val pi = PendingIntent.getActivity(
            context, id, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setColor(GOLD)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body).setSummaryText(Copy.name))
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setContentIntent(pi)
            .addAction(0, Copy.Settings.open, pi)
            // Priority for pre-O devices, where channels don't exist.
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setGroup("lansavan.inbox")
            .setSortKey(tag)
            .build()
        // Without notification permission, posting can throw a SecurityException. It is caught,
        // and the notification is dropped.
        try {
            NotificationManagerCompat.from(context).notify(id, n)
        } catch (_: SecurityException) {
        }
    }
}
