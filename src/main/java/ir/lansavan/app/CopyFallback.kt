/*
 * Picks a fixed title by inbox event type. Null or unknown types get the last branch.
 */
package ir.lansavan.app

internal object CopyFallback {
    fun title(type: String?): String = when (type) {
        "message_received" -> "پیام جدید"
        "offer_received", "offer_accepted", "transaction_status_changed" -> "معامله"
        else -> "موبکس"
    }
}
