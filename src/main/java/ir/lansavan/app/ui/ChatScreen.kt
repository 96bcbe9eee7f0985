/*
 * Builds the chat screens: a conversation list and a single message thread, each polling the
 * repository in a loop and showing JSON objects read through the str, bool and obj helpers. Each
 * screen keeps its data in remembered MutableState holders, and LaunchedEffect keys decide when a
 * poll loop restarts or stops. ThreadScreen passes those holders to the row, action, upload, send
 * and edit helpers, so the same state is shared across them. Search on both screens is a
 * client-side filter over the last fetched list. The thread turns the filtered messages into day
 * separators and bubbles drawn by MessageBubble.
 */
package ir.lansavan.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.bool
import ir.lansavan.app.obj
import ir.lansavan.app.str
import ir.lansavan.app.formatCount
import ir.lansavan.app.formatMessageClock
import ir.lansavan.app.formatMessageDay
import ir.lansavan.app.resolveUrl
import ir.lansavan.app.shopInitials
import ir.lansavan.app.userMessage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/** Conversation list with search and long-press hide. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatListScreen(repo: LansavanRepository, onOpen: (id: String, title: String) -> Unit) {
    // Scope tied to this composable, so a hide launched from the dialog is cancelled if the screen
    // leaves composition.
    val chatScope = rememberCoroutineScope()
    var items by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Kept as a MutableState object rather than only a delegate, so the holder itself can be
    // handed to ChatListItemContent below.
    val hideIdState = remember { mutableStateOf<String?>(null) }
    var hideId by hideIdState
    var query by remember { mutableStateOf("") }
    // Bump to force an immediate reload after a hide.
    var tick by remember { mutableStateOf(0) }

    // Poll the conversation list every four seconds.
    LaunchedEffect(tick) {
        // The loop runs until the effect is cancelled. That happens when the screen leaves
        // composition or when tick changes, and a new loop then fetches at once instead of waiting
        // out the delay.
        while (true) {
            try {
                items = repo.conversations()
                error = null
            } catch (t: Throwable) {
                error = userMessage(t)
            } finally {
                // Cleared in finally, so the first attempt ends the spinner whether it succeeds or
                // fails; later rounds just set it to false again.
                loading = false
            }
            // A failed fetch keeps the previous items and only shows the error, so the list does
            // not blank out on a transient failure.
            delay(4_000)
        }
    }

    // Client-side search over counterpart shop + last-message body.
    val filtered = remember(items, query) {
        // The query is trimmed, so a blank or whitespace-only query shows every item. For example,
        // "  shoe " becomes "shoe", and matching ignores case, so a shopName of "Shoe House"
        // matches.
        val q = query.trim()
        if (q.isEmpty()) items else items.filter { c ->
            val counterpart = obj(c, "counterpart")
            // A missing counterpart, shopName or lastMessage becomes an empty string, which only
            // matches when the query is empty.
            val shop = counterpart?.let { str(it, "shopName") }.orEmpty()
            val body = obj(c, "lastMessage")?.let { str(it, "body") }.orEmpty()
            shop.contains(q, ignoreCase = true) || body.contains(q, ignoreCase = true)
        }
    }

    Column(Modifier.fillMaxSize()) {
        LansavanField(
            value = query,
            onValueChange = { query = it },
            label = Copy.Chat.search,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        ErrorText(error)
        // Order matters: the spinner wins first, then "no conversations at all", then "nothing
        // matches the search", and only then the list.
        if (loading) LoadingBox()
        else if (items.isEmpty()) EmptyState(Copy.Chat.empty)
        else if (filtered.isEmpty()) EmptyState(Copy.Chat.noResults)
        else LazyColumn(
            contentPadding = tabBarListPadding(vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The key ties each row to its conversation id across polls. When a conversation has
            // no id, its whole JSON text is the key instead.
            items(
                filtered.size,
                key = { i -> str(filtered[i], "id") ?: filtered[i].toString() },
            ) { i ->
                // Each row goes through ChatListItemContent, which adds the photo / deleted previews
                // and the unread count.
                ChatListItemContent(listOf(filtered[i]), { c, title -> onOpen(str(c, "id").orEmpty(), title) }, hideIdState)()
            }
        }
    }

    // The dialog shows only while a conversation id is pending hide; dismissing or cancelling just
    // clears it.
    hideId?.let { id ->
        AlertDialog(
            onDismissRequest = { hideId = null },
            confirmButton = {
                TextButton(onClick = {
                    chatScope.launch {
                        // A failed hide is reported through the shared error line and does not
                        // stop the cleanup below.
                        try {
                            repo.hideConversation(id)
                        } catch (t: Throwable) {
                            error = userMessage(t)
                        }
                        // Runs after success or failure: closes the dialog and bumps tick to
                        // restart the poll effect, so the list refetches now.
                        hideId = null
                        tick += 1
                    }
                }) { Text(Copy.Chat.hide, color = LansavanColors.accent) }
            },
            dismissButton = { TextButton(onClick = { hideId = null }) { Text(Copy.cancel) } },
            title = { Text(Copy.Chat.hide) },
            text = { Text(Copy.Chat.hideConfirm) },
        )
    }
}

/**
 * Message thread and composer for one conversation, polled every two seconds, with
 * in-thread search, a per-message action dialog, an edit dialog and a fullscreen photo view.
 */
@Composable
fun ThreadScreen(
    repo: LansavanRepository,
    id: String,
    title: String,
    onClose: () -> Unit,
) {
    // Scope for sends, uploads and actions started from button taps; the jobs end when the thread
    // leaves composition.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Held as states, so the thread's pieces (ThreadRowContent, MessageActionsContent, ...) share them.
    val messagesState = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var messages by messagesState
    val draftState = remember { mutableStateOf("") }
    var draft by draftState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var loading by remember { mutableStateOf(true) }
    val actionState = remember { mutableStateOf<MessageAction?>(null) }
    var action by actionState
    val actionBusyState = remember { mutableStateOf(false) }
    var actionBusy by actionBusyState
    val liveHintState = remember { mutableStateOf<String?>(null) }
    var liveHint by liveHintState

    // In-thread message search: client-side filter over the loaded messages.
    var searchOpen by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    val fullscreenImageState = remember { mutableStateOf<String?>(null) }
    var fullscreenImage by fullscreenImageState
    val editingState = remember { mutableStateOf<JsonObject?>(null) }
    var editingMessage by editingState
    val editDraftState = remember { mutableStateOf("") }
    var editDraft by editDraftState
    val listState = rememberLazyListState()

    // Assigns the latest messages for this conversation; an exception from the repository
    // propagates to the caller.
    suspend fun reload() {
        messages = repo.messages(id)
    }

    // Poll the thread every two seconds.
    LaunchedEffect(id) {
        // Keyed on id, so opening another conversation cancels this loop and starts a fresh one
        // for the new id.
        while (true) {
            try {
                messages = repo.messages(id)
                // Reading the thread marks it read, so the list's unread count drops.
                repo.markConversationRead(id)
                // Only reached after both the fetch and the mark-read call succeed; a failure in
                // either shows the error and keeps the last messages.
                error = null
            } catch (t: Throwable) {
                error = userMessage(t)
            } finally {
                // The first finished attempt ends the initial spinner, even if it failed.
                loading = false
            }
            delay(2_000)
        }
    }

    // Clear the status note after two seconds.
    LaunchedEffect(liveHint) {
        // Keyed on the hint value, so a new hint restarts the two-second timer, and setting it to
        // null ends the effect without a delay.
        if (liveHint != null) {
            delay(2_000)
            liveHint = null
        }
    }

    // Pick an image from the gallery and send it to this conversation.
    val pickLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Disables the attach and send buttons while the upload runs; the draft goes with it as
        // the caption.
        scope.launch { threadScreenGalleryUpload(ctx, uri, repo, id, actionBusyState, errorState, draftState, messagesState) }
    }

    // Matches only message bodies, case-insensitively, after trimming. A blank query returns the
    // full list unchanged.
    val visible = remember(messages, searchQuery) {
        val q = searchQuery.trim()
        if (q.isEmpty()) messages else messages.filter { msg ->
            str(msg, "body").orEmpty().contains(q, ignoreCase = true)
        }
    }
    // A day separator before the first message of each day.
    val rows = remember(visible) {
        // Builds the rows from the filtered messages, so separators follow the search results. For
        // days A, A, B this gives Day(A), Bubble, Bubble, Day(B), Bubble.
        val out = mutableListOf<ChatRow>()
        var lastDay: String? = null
        for (msg in visible) {
            val day = formatMessageDay(str(msg, "createdAt"))
            if (day != lastDay) {
                // A blank day string is shown with the "today" label. Comparison uses the raw
                // value, so consecutive blank days share one separator.
                out.add(ChatRow.Day(day.ifBlank { Copy.Chat.today }))
                lastDay = day
            }
            out.add(ChatRow.Bubble(msg))
        }
        out
    }
    // Keep the newest row in view.
    LaunchedEffect(rows.size) {
        // Runs only when the row count changes. A poll that returns the same number of rows does
        // not scroll, and narrowing a search does.
        if (rows.isNotEmpty()) listState.animateScrollToItem(rows.lastIndex)
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(LansavanColors.bg)
            .imePadding(),
    ) {
        // Header: back, avatar, title with status note, search toggle.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The header avatar is always drawn without the online dot.
            TextButton(onClick = onClose) { BackArrow() }
            InitialsAvatar(title, presenceOnline = false)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = LansavanColors.fg, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                liveHint?.let {
                    Text(it, color = LansavanColors.live, fontSize = 11.sp, maxLines = 1)
                }
            }
            // Closing the search also clears the query, so the whole thread shows again the next
            // time it opens.
            IconButton(onClick = { searchOpen = !searchOpen; if (!searchOpen) searchQuery = "" }) {
                SearchIcon()
            }
        }
        if (searchOpen) {
            LansavanField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                label = Copy.Chat.searchMessages,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }

        ErrorText(error)

        // Until the first poll attempt finishes the thread shows a spinner. After that, an empty
        // row list shows the "no results" text while searching, and the empty-thread text
        // otherwise.
        if (loading) {
            LoadingBox()
        } else if (rows.isEmpty()) {
            EmptyState(if (searchQuery.isNotBlank()) Copy.Chat.noResults else Copy.Chat.emptyThread)
        } else {
            // The weight lets the list take the space left between the header and the composer.
            LazyColumn(
                Modifier.weight(1f),
                state = listState,
                contentPadding = PaddingValues(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Long-press opens the action dialog; a tap on a photo opens it fullscreen.
                items(rows.size) { index ->
                    ThreadRowContent(listOf(rows[index]), title, repo, actionState, fullscreenImageState)()
                }
            }
        }

        // Composer: optional attach button, draft field, send button.
        Row(
            Modifier
                .padding(12.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(LansavanColors.surface)
                .border(1.dp, LansavanColors.border, RoundedCornerShape(22.dp))
                .padding(horizontal = 6.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The capability is read from the repository during composition, so the attach button
            // shows or hides on the next recomposition after it changes.
            if (repo.lastCapabilities.allowChatAttachments) {
                // The picker is limited to images, and the button is disabled while any send or
                // upload is busy.
                IconButton(
                    onClick = {
                        pickLauncher.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                        )
                    },
                    enabled = !actionBusy,
                ) { AttachIcon() }
            }
            // The weight makes the draft field fill the row between the optional attach button and
            // the send button.
            Box(Modifier.weight(1f)) {
                LansavanField(
                    value = draft,
                    onValueChange = { draft = it },
                    label = Copy.Chat.placeholder,
                    singleLine = false,
                    minLines = 1,
                )
            }
            IconButton(
                onClick = {
                    val text = draft.trim()
                    // Busy from the tap until the send ends, so a second quick tap sends nothing.
                    if (text.isNotBlank() && !actionBusy) {
                        actionBusy = true
                        // The text passed on is already trimmed. The busy flag is cleared in
                        // finally, so a failed send still re-enables both buttons.
                        scope.launch { try { sendThreadMessage(repo, id, text, draftState, messagesState, errorState) } finally { actionBusy = false } }
                    }
                },
                enabled = !actionBusy && draft.isNotBlank(),
            ) { SendIcon() }
        }
    }

    // Actions for a long-pressed message.
    action?.let { a ->
        val isOwn = bool(a.msg, "isOwn") == true
        // A missing flag counts as false, and a missing body as an empty string, before they are
        // handed to the action content.
        val deleted = bool(a.msg, "deleted") == true
        val body = str(a.msg, "body") ?: ""
        // The only button in the dialog is a cancel that clears the action; the actions themselves
        // come from MessageActionsContent.
        AlertDialog(
            onDismissRequest = { action = null },
            confirmButton = { TextButton(onClick = { action = null }) { Text(Copy.cancel) } },
            title = { Text(Copy.Chat.actions) },
            text = {
                MessageActionsContent(
                    a, deleted, body, isOwn, id, repo, scope, ctx, messagesState, errorState,
                    liveHintState, actionState, editingState, editDraftState,
                )
            },
        )
    }

    // The edit dialog shows while a message is being edited; its text comes from the shared edit
    // draft state.
    editingMessage?.let { msg ->
        AlertDialog(
            onDismissRequest = { editingMessage = null },
            title = { Text(Copy.Chat.edit) },
            text = {
                LansavanField(
                    value = editDraft,
                    onValueChange = { editDraft = it },
                    label = Copy.Chat.placeholder,
                    singleLine = false,
                    minLines = 2,
                )
            },
            confirmButton = {
                EditMessageSaveButton(msg, scope, editDraftState, repo, id, editingState, messagesState, errorState)
            },
            dismissButton = {
                TextButton(onClick = { editingMessage = null }) { Text(Copy.cancel) }
            },
        )
    }

    // Fullscreen zoomable photo with a close header.
    fullscreenImage?.let { url ->
        Dialog(
            onDismissRequest = { fullscreenImage = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // The Box stacks its children in order, so the header drawn after the image sits on
            // top of it.
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                ZoomableImage(
                    url = url,
                    contentDescription = Copy.Chat.photo,
                    modifier = Modifier.fillMaxSize(),
                )
                // Closing from the header or by dismissing the dialog both clear the URL, which
                // removes the dialog.
                OverlayHeader(title = Copy.Chat.photo, onClose = { fullscreenImage = null })
            }
        }
    }
}

/** One message: sender label for incoming messages, the bubble, then time, edited mark and read ticks. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageBubble(
    message: JsonObject,
    fallbackName: String,
    apiBase: String,
    onLongPress: () -> Unit,
    onOpenImage: (String) -> Unit,
) {
    // Missing flags count as false, so a message with no isOwn field is treated as incoming and
    // has no read ticks.
    val mine = bool(message, "isOwn") == true
    val deleted = bool(message, "deleted") == true
    // For incoming messages a missing senderName falls back to the name passed in by the caller.
    val sender = if (mine) Copy.Chat.you else str(message, "senderName") ?: fallbackName
    val clock = formatMessageClock(str(message, "createdAt"))
    val read = bool(message, "readByCounterpart") == true
    // The payload URL is resolved against the API base; when there is no payload or no url,
    // imageUrl is null.
    val imageUrl = resolveUrl(apiBase, obj(message, "payload")?.let { str(it, "url") })
    // A message counts as a photo when its kind is image or it carries a resolvable URL, but
    // deleted messages never do. The photo branch below still needs a URL; an image-kind message
    // without one falls through to the text branch.
    val isImage = !deleted && (str(message, "kind") == "image" || imageUrl != null)
    val edited = str(message, "editedAt") != null
    // The two bottom corners differ by side, so each bubble's tail corner tells own messages from
    // incoming ones.
    val shape = RoundedCornerShape(
        topStart = 16.dp, topEnd = 16.dp,
        bottomStart = if (mine) 4.dp else 16.dp,
        bottomEnd = if (mine) 16.dp else 4.dp,
    )

    // The column's horizontal alignment depends on whether the message is the user's own.
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = if (mine) Alignment.Start else Alignment.End,
    ) {
        if (!mine) {
            Text(
                sender,
                color = LansavanColors.muted,
                fontSize = 11.sp,
                modifier = Modifier.padding(start = 6.dp, bottom = 4.dp),
            )
        }
        // The width cap keeps long bubbles at 300dp at most. Long-press always reaches
        // onLongPress, while a plain tap does something only on a photo with a URL.
        Box(
            Modifier
                .widthIn(max = 300.dp)
                .clip(shape)
                .background(if (mine) LansavanColors.accent.copy(alpha = 0.18f) else LansavanColors.surface2)
                .border(
                    1.dp,
                    if (mine) LansavanColors.accent.copy(alpha = 0.35f) else LansavanColors.border,
                    shape,
                )
                .combinedClickable(
                    onLongClick = onLongPress,
                    onClick = { if (isImage && imageUrl != null) onOpenImage(imageUrl) },
                )
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            Column {
                if (isImage && imageUrl != null) {
                    AsyncImage(
                        model = imageUrl,
                        contentDescription = Copy.Chat.photo,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(180.dp)
                            .clip(RoundedCornerShape(10.dp)),
                        contentScale = ContentScale.Crop,
                    )
                    val caption = str(message, "body").orEmpty()
                    // The caption is shown only when it is non-blank and differs from that one
                    // fixed string.
                    if (caption.isNotBlank() && caption != "تصویر") {
                        Spacer(Modifier.height(8.dp))
                        Text(caption, color = LansavanColors.fg, fontSize = 14.sp)
                    }
                } else {
                    // A deleted message shows the fixed deleted text in the muted color instead of
                    // its body.
                    Text(
                        if (deleted) Copy.Chat.deleted else str(message, "body").orEmpty(),
                        color = if (deleted) LansavanColors.muted else LansavanColors.fg,
                        fontSize = 14.sp,
                    )
                }
            }
        }
        // This footer line sits under the bubble, not inside it.
        Row(
            Modifier.padding(start = 6.dp, top = 3.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(clock, color = LansavanColors.muted, fontSize = 10.sp)
            if (edited) {
                Text(" \u00b7 " + Copy.Chat.edited, color = LansavanColors.muted, fontSize = 10.sp)
            }
            // Ticks appear only on the user's own messages that are not deleted: two when the
            // counterpart has read the message, otherwise one.
            if (mine && !deleted) {
                Text(
                    if (read) "  \u2713\u2713" else "  \u2713",
                    color = if (read) LansavanColors.live else LansavanColors.muted,
                    fontSize = 11.sp,
                )
            }
        }
    }
}

/** Circular initials avatar at 42dp with an optional online dot. */
@Composable
private fun InitialsAvatar(name: String, presenceOnline: Boolean) {
    // The outer box keeps the avatar's 42dp footprint, so the online dot overlays the circle
    // instead of widening the row.
    Box(Modifier.size(42.dp), contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .size(42.dp)
                .clip(CircleShape)
                .background(LansavanColors.surface2)
                .border(1.dp, if (presenceOnline) LansavanColors.live else LansavanColors.border, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(shopInitials(name), color = LansavanColors.accent, fontSize = 14.sp)
        }
        if (presenceOnline) {
            // The 2dp ring in the background color separates the dot from the avatar border
            // beneath it.
            Box(
                Modifier
                    .align(Alignment.BottomStart)
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(LansavanColors.live)
                    .border(2.dp, LansavanColors.bg, CircleShape),
            )
        }
    }
}

/** A conversation row's body: avatar, the other side's name and the last message, then its time and unread count. */
@Composable
internal fun ChatListCardContent(shop: String, unread: Int, preview: String, timeText: String) {
    // The name, preview and time are drawn as given; the caller prepares them.
    Row(verticalAlignment = Alignment.CenterVertically) {
        InitialsAvatar(shop, presenceOnline = false)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // A positive unread count makes the name bold, and a count of zero or less leaves it
            // medium weight.
            Text(
                shop,
                color = LansavanColors.fg,
                fontSize = 14.sp,
                fontWeight = if (unread > 0) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(preview, color = LansavanColors.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(timeText, color = LansavanColors.muted, fontSize = 11.sp)
            // The badge appears only for a positive count, formatted through formatCount.
            if (unread > 0) Badge(formatCount(unread))
        }
    }
}

/** A photo that pinches to zoom (1x to 5x) and pans while zoomed. */
@Composable
internal fun ZoomableImage(url: String, contentDescription: String, modifier: Modifier = Modifier) {
    // Zoom and pan are local remembered state, so they reset when the image leaves composition.
    var scale by remember { mutableStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    // The rotation value is ignored. Scale is clamped to 1 to 5: from 4x a pinch factor of 1.5
    // would give 6, which becomes 5.
    val zoom = rememberTransformableState { factor, pan, _ ->
        scale = (scale * factor).coerceIn(1f, 5f)
        // Returning to 1x resets the offset so the photo is centred again. While zoomed, pan
        // deltas simply add up.
        offset = if (scale == 1f) Offset.Zero else offset + pan
    }
    // The graphics layer scales and moves the drawn image without changing its layout size; Fit
    // keeps the whole photo visible at 1x.
    AsyncImage(
        model = url,
        contentDescription = contentDescription,
        contentScale = ContentScale.Fit,
        modifier = modifier
            .transformable(zoom)
            .graphicsLayer(scaleX = scale, scaleY = scale, translationX = offset.x, translationY = offset.y),
    )
}

/**
 * The four icon wrappers fix each icon's content description and tint in one place.
 */
@Composable
internal fun BackArrow() = Icon(Icons.AutoMirrored.Filled.ArrowBack, Copy.back, tint = LansavanColors.fg)

@Composable
internal fun SearchIcon() = Icon(Icons.Filled.Search, Copy.search, tint = LansavanColors.fg)

@Composable
internal fun AttachIcon() = Icon(Icons.Filled.AttachFile, Copy.Chat.attachPhoto, tint = LansavanColors.muted)

@Composable
internal fun SendIcon() = Icon(Icons.AutoMirrored.Filled.Send, Copy.Chat.send, tint = LansavanColors.accent)

/** Loads the thread's messages into [messages]; throws on failure, like the screen's own reload. */
internal suspend fun reloadThread(repo: LansavanRepository, id: String, messages: MutableState<List<JsonObject>>) {
    // Does the same as the screen-local reload, but through a passed state holder, so code outside
    // ThreadScreen can refresh the thread.
    messages.value = repo.messages(id)
}

/**
 * These setters only assign the holder's value; composables reading that state recompose after the
 * write.
 */
internal fun setThreadError(state: MutableState<String?>, s: String?) { state.value = s }
internal fun setDraft(state: MutableState<String>, s: String) { state.value = s }
internal fun setNote(state: MutableState<String?>, s: String?) { state.value = s }
internal fun setAction(state: MutableState<MessageAction?>, a: MessageAction?) { state.value = a }
internal fun setEditDraft(state: MutableState<String>, s: String) { state.value = s }
internal fun setEditing(state: MutableState<JsonObject?>, msg: JsonObject?) { state.value = msg }
internal fun setMessageAction(state: MutableState<MessageAction?>, a: MessageAction?) { state.value = a }
internal fun setPreviewUrl(state: MutableState<String?>, url: String?) { state.value = url }
