/*
 * Draws the settings overlay on top of the main shell: a dim layer that stops above the tab bar,
 * and a flyout anchored bottom-left. Both act on the state holders the caller passes in: the scrim
 * clears the menu-open flag, and each flyout entry pushes a sheet onto the stack.
 */
package ir.lansavan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun MainShellOverlay(
    settingsMenuOpen: MutableState<Boolean>,
    stack: MutableState<List<Sheet>>,
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Remembered so the same source survives recomposition; with a null indication the scrim
        // takes taps without a press ripple.
        val scrim = remember { MutableInteractionSource() }
        // Tapping the dimmed area closes the settings menu.
        Box(
            Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(bottom = TabBarHeight)
                .background(Color.Black.copy(alpha = 0.32f))
                .clickable(
                    interactionSource = scrim,
                    indication = null,
                ) { mainShellSetSettingsMenuOpen(settingsMenuOpen, false) },
        )
        // Same bottom offset as the scrim, so the flyout sits just above the tab bar.
        val vInset = TabBarHeight
        val hInset = 14.dp
        // The two lambdas open the products and requests sheets, in that order, each passing the
        // menu flag to mainShellPush.
        SettingsTabFlyout(
            { mainShellPush(settingsMenuOpen, stack, Sheet.MyProducts) },
            { mainShellPush(settingsMenuOpen, stack, Sheet.MyRequests) },
            Modifier
                .align(Alignment.BottomStart)
                .navigationBarsPadding()
                .padding(start = hInset, bottom = vInset),
        )
    }
}
