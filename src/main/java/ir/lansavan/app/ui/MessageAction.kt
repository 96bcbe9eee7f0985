package ir.lansavan.app.ui

import kotlinx.serialization.json.JsonObject

/** Wraps a message JSON object. */
private data class MessageAction(val msg: JsonObject)
