/*
 * Draws a "select all" checkbox row inside a lazy list item. allSelected is passed in by the
 * caller rather than worked out from selected. Tapping the checkbox either clears the shared
 * selection or fills it with every id in allIds, depending on that flag.
 */
package ir.lansavan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SelectAllRow(
  private val allSelected: Boolean,
  private val allIds: List<String>,
  private val selected: MutableState<Set<String>>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    // The lambda is keyed on allSelected and allIds. Without those keys it would keep stale
    // values, and every tap would repeat the first decision.
    val onToggle: (Boolean) -> Unit = remember(allSelected, allIds) {
      // The checkbox value is ignored; the toggle flips based on the current selection.
      {
        // For example, with allIds ["a","b","a"] and allSelected false, selected becomes
        // {"a","b"}, because duplicate ids collapse in the set.
        selected.value = if (allSelected) emptySet() else allIds.toSet()
      }
    }
    Row(
      modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start,
    ) {
      Checkbox(
        checked = allSelected,
        onCheckedChange = onToggle,
        colors = CheckboxDefaults.colors(checkedColor = LansavanColors.accent),
      )
      Text(Copy.selectAll, color = LansavanColors.muted, fontSize = 13.sp)
    }
  }
}
