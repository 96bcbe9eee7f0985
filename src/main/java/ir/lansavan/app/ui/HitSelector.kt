/*
 * Packs the pick and search state into a one-argument callback that passes each JsonObject hit on
 * to selectHit.
 */
package ir.lansavan.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

private fun hitSelector(
    onChange: (PhonePick) -> Unit,
    pick: PhonePick,
    query: MutableState<String>,
    hits: MutableState<List<JsonObject>>,
    showModelSearch: MutableState<Boolean>,
    detail: MutableState<JsonObject?>
): (JsonObject) -> Unit = { selectHit(onChange, pick, query, hits, showModelSearch, detail, it) }
