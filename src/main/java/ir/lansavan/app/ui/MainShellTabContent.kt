/*
 * Picks the screen for the active tab and turns each screen's selection callback into a sheet push
 * on the shared stack. Epoch counters go through helper calls before the home and deals screens
 * receive them.
 */
package ir.lansavan.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.Session

@Composable
internal fun AnimatedContentScope.MainShellTabContent(
    active: TabId,
    repository: LansavanRepository,
    session: Session?,
    inventoryEpoch: MutableIntState,
    settingsMenuOpen: MutableState<Boolean>,
    stack: MutableState<List<Sheet>>,
    dealsEpoch: MutableIntState,
) {
    // One lambda shared by every branch, so all tabs push sheets with the same menu and stack
    // state.
    val push: (Sheet) -> Unit = { mainShellPush(settingsMenuOpen, stack, it) }
    when (active) {
        TabId.Home -> HomeScreen(repository, session, mainShellInventoryEpoch(inventoryEpoch)) { push(Sheet.Listing(it)) }
        TabId.Chat -> ChatListScreen(repository) { id, name -> push(Sheet.Thread(id, name)) }
        TabId.Deals -> DealsScreen(repository, mainShellDealsEpoch(dealsEpoch)) { push(Sheet.Deal(it)) }
        TabId.Intel -> IntelScreen(repository, session, { slug, name -> push(Sheet.Dealer(slug, name)) }) { push(Sheet.Listing(it)) }
        // Without a session the Settings tab renders nothing.
        TabId.Settings -> if (session != null) SettingsScreen(repository, session) { push(Sheet.Onboarding) }
    }
}
