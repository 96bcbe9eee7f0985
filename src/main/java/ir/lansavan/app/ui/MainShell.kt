/*
 * Hosts the signed-in app: the active tab under a floating bar, a settings flyout and a stack of
 * sheets, all driven by remembered state. Sheets are pushed through mainShellPush, which also
 * closes the flyout, and popped by dropping the last entry. Sheet callbacks push further sheets,
 * or pop and then bump an epoch counter that is passed to the list screens as an int. A polling
 * effect fills the badge counts. BackHandler, the tab bar and the flyout all change the same
 * flags. TabBarHeight both sizes the bar and sets the bottom clearance that tabBarListPadding
 * gives to tab lists.
 */
package ir.lansavan.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Handshake
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Insights
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.Session
import ir.lansavan.app.formatCount
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Height of the floating tab bar with its margins, above the navigation bar. */
internal val TabBarHeight = 96.dp

/** Closes the settings menu and opens [sheet] on top of the stack. */
internal fun mainShellPush(settingsMenuOpen: MutableState<Boolean>, stack: MutableState<List<Sheet>>, sheet: Sheet) {
    // The flyout is closed first, so it does not stay open over the new sheet.
    settingsMenuOpen.value = false
    // A new list is assigned instead of mutating the old one, so the state change is observed. The
    // same sheet pushed twice is stacked twice.
    stack.value = stack.value + sheet
}

internal fun mainShellSetSettingsMenuOpen(settingsMenuOpen: MutableState<Boolean>, open: Boolean) {
    settingsMenuOpen.value = open
}

/** The inventory epoch as the Home tab's reload key; saving an inventory item bumps it. */
internal fun mainShellInventoryEpoch(inventoryEpoch: MutableIntState): Int = inventoryEpoch.intValue

/** The deals epoch as the Deals tab's reload key; a deal change bumps it. */
internal fun mainShellDealsEpoch(dealsEpoch: MutableIntState): Int = dealsEpoch.intValue

/** Bottom space that keeps a tab's last row clear of the floating tab bar. */
@Composable
internal fun rememberTabClearance(): Dp {
    // For example, a 48dp navigation bar gives 96 + 48 = 144dp. The remember is keyed on the
    // inset, so the sum is recomputed only when the inset changes.
    val inset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    return remember(inset) { TabBarHeight + inset }
}

/** Content padding for a tab's list: side margins, and the tab clearance below the last row. */
@Composable
internal fun tabBarListPadding(vertical: Dp = 8.dp): PaddingValues =
    PaddingValues(start = 16.dp, end = 16.dp, top = vertical, bottom = vertical + rememberTabClearance())

/** The menu that the Settings tab opens above itself. */
@Composable
internal fun SettingsTabFlyout(onMyProducts: () -> Unit, onMyRequests: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier
            .width(220.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(LansavanColors.surface)
            .border(1.dp, LansavanColors.border, RoundedCornerShape(18.dp))
            .padding(vertical = 6.dp),
    ) {
        // The entries are always in this order: my products, then my requests; each row runs its
        // own callback.
        listOf(Copy.MyProducts.title to onMyProducts, Copy.MyRequests.title to onMyRequests).forEach { (label, onClick) ->
            Text(
                label,
                color = LansavanColors.fg,
                fontSize = 15.sp,
                modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = 14.dp),
            )
        }
    }
}

/**
 * The signed-in app: the active tab's screen under a floating tab bar, the settings flyout, and a
 * stack of sheets over both; the system back closes the flyout first, then the top sheet.
 */
@Composable
fun MainShell(repository: LansavanRepository, session: Session) {
    // Only the active tab survives recreation. The stack, the flyout flag and the epochs are only
    // remembered.
    var active by rememberSaveable { mutableStateOf(TabId.Home) }
    val stack = remember { mutableStateOf<List<Sheet>>(emptyList()) }
    val settingsMenuOpen = remember { mutableStateOf(false) }
    val inventoryEpoch = remember { mutableIntStateOf(0) }
    val requestsEpoch = remember { mutableIntStateOf(0) }
    val dealsEpoch = remember { mutableIntStateOf(0) }
    var confirmLogout by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val push: (Sheet) -> Unit = { mainShellPush(settingsMenuOpen, stack, it) }
    // Popping an empty stack leaves it empty.
    val pop: () -> Unit = { stack.value = stack.value.dropLast(1) }

    var chatUnread by remember { mutableIntStateOf(0) }
    var unread by remember { mutableIntStateOf(0) }
    var liveDeals by remember { mutableIntStateOf(0) }
    // Polled every 30 seconds, and at once whenever a sheet opens or closes or the tab changes.
    LaunchedEffect(stack.value.size, active) {
        // Runs until the effect is cancelled by a key change or by leaving composition; delay is
        // where that cancellation takes hold. Each count is caught on its own, so one failure
        // keeps that badge's old value and the others still update.
        while (true) {
            try { chatUnread = repository.chatUnreadCount() } catch (_: Exception) {}
            try { unread = repository.unreadCount() } catch (_: Exception) {}
            try { liveDeals = repository.liveDealsCount() } catch (_: Exception) {}
            delay(30_000)
        }
    }

    // Enabled only when there is something to close; otherwise back goes to the system.
    BackHandler(enabled = settingsMenuOpen.value || stack.value.isNotEmpty()) {
        // The flyout closes before any sheet, and a sheet is closed only when no flyout is open.
        if (settingsMenuOpen.value) mainShellSetSettingsMenuOpen(settingsMenuOpen, false) else pop()
    }

    // Follows the order of TabId.entries. The when covers every entry, so a new TabId needs a
    // branch here.
    val tabs = TabId.entries.map {
        when (it) {
            TabId.Settings -> TabSpec(it, Icons.Outlined.Settings, Copy.Tabs.settings)
            TabId.Chat -> TabSpec(it, Icons.AutoMirrored.Outlined.Chat, Copy.Tabs.chat)
            TabId.Home -> TabSpec(it, Icons.Outlined.Home, Copy.Tabs.home)
            TabId.Deals -> TabSpec(it, Icons.Outlined.Handshake, Copy.Tabs.deals)
            TabId.Intel -> TabSpec(it, Icons.Outlined.Insights, Copy.Tabs.intel)
        }
    }
    // Home and Intel have no entry; a missing key reads as 0 when the bar is drawn.
    val badges = mapOf(TabId.Chat to chatUnread, TabId.Deals to liveDeals, TabId.Settings to unread)

    Box(Modifier.fillMaxSize().background(LansavanColors.bg)) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LansavanMark(Modifier.size(24.dp))
                Text(Copy.name, color = LansavanColors.fg, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 10.dp).weight(1f))
                IconButton(onClick = { push(Sheet.Compose) }) { Icon(Icons.Outlined.Add, Copy.Compose.title, tint = LansavanColors.fg) }
                IconButton(onClick = { push(Sheet.Notifications) }) {
                    Box {
                        Icon(Icons.Outlined.Notifications, Copy.Settings.notifications, tint = LansavanColors.fg)
                        // The bell badge shows only for a positive unread count.
                        if (unread > 0) Box(Modifier.align(Alignment.TopEnd).offset(x = 10.dp, y = (-8).dp)) { Badge(formatCount(unread)) }
                    }
                }
                IconButton(onClick = { confirmLogout = true }) { Icon(Icons.AutoMirrored.Outlined.Logout, Copy.Settings.logout, tint = LansavanColors.fg) }
            }
            // The tab content is animated whenever the active tab changes.
            AnimatedContent(targetState = active, modifier = Modifier.fillMaxWidth().weight(1f), label = "tab") { tab ->
                MainShellTabContent(tab, repository, session, inventoryEpoch, settingsMenuOpen, stack, dealsEpoch)
            }
        }

        // The bar takes 12dp of margin above and below plus 72dp of height (TabBarHeight - 24dp),
        // so 96dp in all above the navigation bar. This matches rememberTabClearance.
        Row(
            Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(horizontal = 14.dp, vertical = 12.dp)
                .fillMaxWidth()
                .height(TabBarHeight - 24.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(LansavanColors.surface)
                .border(1.dp, LansavanColors.border, RoundedCornerShape(24.dp)),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            tabs.forEach { spec ->
                val selected = spec.id == active
                val tint = if (selected) LansavanColors.accent else LansavanColors.muted
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .selectable(selected, role = Role.Tab) {
                            // A second tap on the Settings tab opens or closes its flyout.
                            if (selected && spec.id == TabId.Settings) {
                                mainShellSetSettingsMenuOpen(settingsMenuOpen, !settingsMenuOpen.value)
                            } else {
                                active = spec.id
                                mainShellSetSettingsMenuOpen(settingsMenuOpen, false)
                            }
                        },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Box {
                        Icon(spec.icon, null, tint = tint)
                        // Tabs missing from the badges map count as 0 and show no badge.
                        val count = badges[spec.id] ?: 0
                        if (count > 0) Box(Modifier.align(Alignment.TopEnd).offset(x = 14.dp, y = (-8).dp)) { Badge(formatCount(count)) }
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(spec.label, color = tint, fontSize = 11.sp)
                }
            }
        }

        // Drawn after the bar and before the sheets, so it covers the bar but stays under any open
        // sheet.
        if (settingsMenuOpen.value) MainShellOverlay(settingsMenuOpen, stack)

        // Every sheet stays composed under the ones above it, so going back finds it as it was;
        // each layer takes the touches that fall on it.
        stack.value.forEachIndexed { index, sheet ->
            key(index) {
                // The opaque background hides the layers below.
                Box(Modifier.fillMaxSize().background(LansavanColors.bg).pointerInput(Unit) {}) {
                    when (sheet) {
                        is Sheet.None -> Unit
                        is Sheet.Onboarding -> OnboardingScreen(repository, pop)
                        is Sheet.MyProducts -> MyProductsScreen(repository, session, pop, { push(Sheet.EditInventory(it)) }, inventoryEpoch.intValue)
                        is Sheet.MyRequests -> MyRequestsScreen(repository, session, pop, { push(Sheet.EditBuyRequest(it)) }, requestsEpoch.intValue)
                        is Sheet.Notifications -> NotificationsScreen(repository, pop)
                        is Sheet.Thread -> ThreadScreen(repository, sheet.id, sheet.title, pop)
                        is Sheet.Dealer -> DealerScreen(repository, session, sheet.slug, sheet.name, pop, { id, title -> push(Sheet.Thread(id, title)) }) { push(Sheet.Listing(it)) }
                        is Sheet.Deal -> TransactionDetailScreen(repository, sheet.id, pop) { dealsEpoch.intValue++ }
                        is Sheet.Listing -> ListingDetailScreen(repository, sheet.item, pop, { slug, name -> push(Sheet.Dealer(slug, name)) }) { id, title -> push(Sheet.Thread(id, title)) }
                        is Sheet.EditInventory -> AddInventoryScreen(repository, session.shopId != null, sheet.item) { pop(); inventoryEpoch.intValue++ }
                        is Sheet.Inventory -> AddInventoryScreen(repository, session.shopId != null) { pop(); inventoryEpoch.intValue++ }
                        is Sheet.Compose -> ComposeChooser({ pop(); push(Sheet.Inventory) }, { pop(); push(Sheet.Request) }, pop)
                        is Sheet.Request -> BuyRequestScreen(repository, onClose = pop)
                        is Sheet.EditBuyRequest -> BuyRequestScreen(repository, sheet.item) { pop(); requestsEpoch.intValue++ }
                    }
                }
            }
        }
    }

    if (confirmLogout) {
        // Composed outside the Box, so it shows above the bar and the sheets. Confirming clears
        // the flag before launching the logout, so the dialog closes at once while mainShellLogout
        // runs in the shell's scope.
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            title = { Text(Copy.Settings.logout) },
            text = { Text(Copy.Settings.logoutConfirm) },
            confirmButton = {
                // Once the session is cleared, MainActivity routes back to the Welcome screen.
                TextButton(onClick = { confirmLogout = false; scope.launch { mainShellLogout(repository) } }) { Text(Copy.confirm) }
            },
            dismissButton = { TextButton(onClick = { confirmLogout = false }) { Text(Copy.cancel) } },
        )
    }
}
