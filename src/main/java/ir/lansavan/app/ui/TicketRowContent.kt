/*
 * Renders one ticket's subject above its body as two Text lines, reading both from the ticket's
 * JSON object. invoke extends ColumnScope, so it can only be called inside a column's content.
 */
package ir.lansavan.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.lansavan.app.str
import kotlinx.serialization.json.JsonObject

internal class TicketRowContent(private val row: JsonObject) {
    @Composable
    operator fun ColumnScope.invoke() {
        // When str gives null for the subject, a dash is shown instead.
        Text(
            str(row, "subject") ?: "—",
            color = LansavanColors.fg,
            fontSize = 14.sp,
        )
        // A null body becomes empty text that still keeps its 4dp top padding.
        Text(
            str(row, "body") ?: "",
            color = LansavanColors.muted,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
