package ir.lansavan.app.ui

import kotlinx.serialization.json.JsonObject

/** Wraps a message JSON object. */
internal data class MessageAction(val msg: JsonObject)
