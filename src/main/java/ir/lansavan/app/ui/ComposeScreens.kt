package ir.lansavan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Chooser screen: a title or header, a subtitle, two cards and, in compact mode, a close button.
@Composable
fun ComposeChooser(
    onInventory: () -> Unit,
    onRequest: () -> Unit,
    onClose: () -> Unit,
    compact: Boolean = false,
) {
    // Compact mode sizes to its content width and paints no background, so the host's surface
    // shows through; full mode fills the screen with LansavanColors.bg.
    Column(
        modifier = if (compact) Modifier.fillMaxWidth() else Modifier.fillMaxSize().background(LansavanColors.bg),
    ) {
        // In compact mode there is no OverlayHeader, so onClose is reached only through the
        // GhostButton at the bottom.
        if (!compact) OverlayHeader(Copy.Compose.title, onClose) else Text(Copy.Compose.title, color = LansavanColors.fg, fontSize = 18.sp, modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp))
        // Compact bottom spacing stacks both paddings: 8dp vertical plus 24dp bottom gives 32dp
        // below the close button.
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = if (compact) 8.dp else 16.dp).padding(bottom = if (compact) 24.dp else 0.dp)) {
            Text(Copy.Compose.subtitle, color = LansavanColors.muted, fontSize = 13.sp)
            Spacer(Modifier.height(16.dp))
            LuxuryCard(onClick = onInventory) {
                Text(Copy.Compose.inventoryTitle, color = LansavanColors.fg, style = MaterialTheme.typography.titleMedium)
                Text(Copy.Compose.inventoryDesc, color = LansavanColors.muted, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(12.dp))
            LuxuryCard(onClick = onRequest) {
                Text(Copy.Compose.requestTitle, color = LansavanColors.fg, style = MaterialTheme.typography.titleMedium)
                Text(Copy.Compose.requestDesc, color = LansavanColors.muted, style = MaterialTheme.typography.bodySmall)
            }
            if (compact) { Spacer(Modifier.height(8.dp)); GhostButton(Copy.close, onClick = onClose) }
        }
    }
}
