package ir.lansavan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.formatCount
import ir.lansavan.app.str
import ir.lansavan.app.toJalaliDateTime
import ir.lansavan.app.userMessage
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Notifications list + mark read. */
@Composable
fun NotificationsScreen(repository: LansavanRepository, onClose: () -> Unit) {
    // Kept as a MutableState rather than a delegate so reloadNotifications can write the fetched
    // list into it directly.
    val itemsState = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val items by itemsState
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // A notification is unread while it has no "readAt" timestamp.
    val unread = items.count { it.str("readAt").isNullOrBlank() }

    // Runs once per entry into composition. loading is cleared after success or failure, so the
    // spinner never stays up.
    LaunchedEffect(Unit) {
        runCatching { reloadNotifications(repository, itemsState) }
            .onFailure { error = it.userMessage() }
        loading = false
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        OverlayHeader(Copy.Settings.notifications, onClose = onClose)

        // The banner and button disappear once a reload leaves no unread items.
        if (unread > 0) {
            Text(
                String.format(Copy.Settings.unreadNotes, unread.formatCount()),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = LansavanColors.accent,
                fontSize = 12.sp,
            )
            Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                GhostButton(Copy.Settings.markAllRead, onClick = {
                    scope.launch {
                        // If marking fails, the reload is skipped and only the error is shown.
                        runCatching {
                            repository.markAllNotificationsRead()
                            reloadNotifications(repository, itemsState)
                        }.onFailure { error = it.userMessage() }
                    }
                })
            }
        }
        ErrorText(error)
        // loading is checked first so the empty state never shows before the first fetch ends.
        when {
            loading -> LoadingBox()
            items.isEmpty() -> EmptyState(Copy.Settings.emptyNotes)
            else -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // LazyColumn keys must be unique. An object without "id" is keyed by its full JSON
                // text.
                items(items, key = { it.str("id") ?: it.toString() }) { item ->
                    NotificationRow(item)
                }
            }
        }
    }
}

@Composable
private fun NotificationRow(item: JsonObject) {
    val unread = item.str("readAt").isNullOrBlank()
    LuxuryCard {
        if (unread) Badge("new")
        // A missing title falls back to the app name.
        SectionTitle(item.str("title") ?: Copy.app.name)
        item.str("body")?.let { MutedText(it) }
        // No timestamp line without "createdAt"; read items get the read suffix.
        item.str("createdAt")?.let { createdAt ->
            MutedText(
                if (unread) createdAt.toJalaliDateTime()
                else "${createdAt.toJalaliDateTime()}${Copy.Settings.readSuffix}",
            )
        }
    }
}
