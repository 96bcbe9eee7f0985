/*
 * Three terminal statuses count as history. Any other value, including null, counts as live.
 */
package ir.lansavan.app

fun isHistoryDealStatus(status: String?) =
    status == "completed" || status == "cancelled" || status == "disputed"

fun isLiveDealStatus(status: String?) =
    !isHistoryDealStatus(status)
