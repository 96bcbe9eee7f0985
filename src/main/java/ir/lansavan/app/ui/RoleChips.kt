/*
 * Renders one selectable pill per role inside a flow row, pairing ids and labels by index and
 * writing the tapped id into the shared role state.
 */
package ir.lansavan.app.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// one pill per role; tapping a pill selects that role id
@OptIn(ExperimentalLayoutApi::class)
internal class RoleChips(
    private val roleIds: List<String>,
    private val roleLabels: List<String>,
    private val role: MutableState<String>,
) {
    @Composable
    fun FlowRowScope.Content() {
        roleIds.forEachIndexed { i, id ->
            val label = roleLabels[i]
            val selected = role.value == id
            Pill(label, selected, remember(id) { { role.value = id } })
        }
    }
}
