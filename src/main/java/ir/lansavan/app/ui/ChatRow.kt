package ir.lansavan.app.ui

import kotlinx.serialization.json.JsonObject

/** One row of a rendered chat: a day separator or one message bubble. */
internal sealed interface ChatRow {
    data class Day(val label: String) : ChatRow
    /**
     * Equality compares the whole message JSON, not an identifier.
     */
    data class Bubble(val msg: JsonObject) : ChatRow
}
