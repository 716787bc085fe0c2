package online.selvira.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import online.selvira.app.data.ApiMarketplaceRepository
import online.selvira.app.model.ChatAttachment
import online.selvira.app.model.ChatContext
import online.selvira.app.model.ChatMessage
import online.selvira.app.model.ChatSummary
import online.selvira.app.ui.LocalStrings
import online.selvira.app.ui.common.AppCard
import online.selvira.app.ui.common.EmptyState
import online.selvira.app.ui.common.ListingPhoto
import online.selvira.app.ui.common.timeAgo

/**
 * The Chats tab: the list of the user's chats, or one thread when a chat is selected by a tap or
 * by [chatTarget] (a deep link). [onOpen] tells the shell while a thread is shown.
 */
@Composable
fun ChatsScreen(
    repository: ApiMarketplaceRepository,
    chatTarget: String,
    onChatTargetOpened: () -> Unit,
    onOpen: (Boolean) -> Unit,
) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    // Every load recomposes the rows, even with an equal list, so they read the previews it cached.
    val chats = remember { mutableStateOf(repository.cached<List<ChatSummary>>("chats") ?: emptyList(), neverEqualPolicy()) }
    val loading = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableStateOf<ChatSummary?>(null) }

    // A deep link opens its thread, taken from the list when known, else by its id alone (the
    // thread reads the rest from the chat's context).
    LaunchedEffect(chatTarget) {
        if (chatTarget.isNotBlank()) {
            // The target is reported as opened right away, so the effect does not act on it again.
            // A blank target does nothing.
            selected.value = chats.value.firstOrNull { it.channelId == chatTarget } ?: ChatSummary(channelId = chatTarget)
            onChatTargetOpened()
        }
    }
    // Reloaded on every return to the list, so unread counts reflect the thread just read.
    val current = selected.value
    // Keyed on whether a thread is shown, not on which one. The first composition with no
    // selection loads, and every return to the list loads again.
    LaunchedEffect(current == null) {
        if (current == null) loadChats(scope, loading, notice, repository, chats)
    }
    if (current != null) {
        // While a thread is open, the list is not composed at all.
        ChatThread(repository, current, selected, chats, loading, notice, onOpen)
        return
    }
    val list = chats.value
    val rowContent = ChatListItemContent(list, repository, selected)
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The progress row sits above the notice and the chats.
        if (loading.value) item(content = chatsListItemProgress)
        notice.value?.let { text -> item { Text(text, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.primary) } }
        // The empty state waits until loading has finished, so it does not flash during the first
        // load.
        if (!loading.value && list.isEmpty()) item { EmptyState(Icons.Filled.Forum, s.noChats, s.noChatsBody) }
        // Rows are keyed by channelId, which must be unique within the list.
        items(
            list.size,
            key = ChatItemKeyLookup({ (it as ChatSummary).channelId }, list),
            contentType = ChatItemContentTypeLookup(ChatListNullContentType, list),
        ) { rowContent.invoke(this, it) }
    }
}

/** One chat in the list: title or peer name, kind, preview and the unread badge. */
@Composable
internal fun ChatRow(summary: ChatSummary, preview: String, onClick: () -> Unit) {
    val s = LocalStrings.current
    AppCard(Modifier.padding(horizontal = 16.dp), onClick = onClick) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The title falls back to the peer's name, and to blank when there is no peer.
                Text(summary.title.ifBlank { summary.peer?.displayName.orEmpty() }, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(if (summary.kind == "booking") s.bookingChat else s.directMessage, style = MaterialTheme.typography.labelSmall)
                    if (!summary.accepted) Text(s.messageRequest, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                }
                if (preview.isNotBlank()) Text(preview, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // An updatedAtMillis of 0 or less shows no time.
                if (summary.updatedAtMillis > 0) Text(timeAgo(summary.updatedAtMillis), style = MaterialTheme.typography.labelSmall)
                if (summary.unreadCount > 0) Badge { Text(summary.unreadCount.toString()) }
            }
        }
    }
}

/** Loads the chat list; rows preview only cached messages, so chats with newer activity are cached first. */
internal fun loadChats(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    notice: MutableState<String?>,
    repository: ApiMarketplaceRepository,
    chats: MutableState<List<ChatSummary>>,
) {
    // The list is assigned only after every needed thread has been cached, so rows recomposing
    // then can find their previews.
    scope.launch {
        loading.value = true
        runCatching {
            repository.chats().onEach { chat ->
                val key = "msgs_${chat.channelId}"
                // -1 stands for nothing cached, so any chat with a non-negative update time is
                // fetched. Example: a cached last message at 1000 and a chat updated at 2000
                // triggers a fetch; equal times do not.
                val last = repository.cached<List<ChatMessage>>(key)?.lastOrNull()?.createdAtMillis ?: -1L
                // Each chat's fetch fails on its own, so one bad thread does not fail the whole
                // list.
                if (last < chat.updatedAtMillis) runCatching { repository.cachePut(key, repository.chatMessages(chat.channelId)) }
            }
        }.onSuccess { chats.value = it }.onFailure { notice.value = it.message }
        loading.value = false
    }
}

/** Loads a thread's messages and caches them under `msgs_<channel>` for the list's preview. */
internal fun loadMessages(
    scope: CoroutineScope,
    repository: ApiMarketplaceRepository,
    messages: MutableState<List<ChatMessage>>,
    threadLoading: MutableState<Boolean>,
    notice: MutableState<String?>,
    channelId: String,
) {
    scope.launch {
        threadLoading.value = true
        // On failure the messages already shown are kept.
        runCatching { repository.chatMessages(channelId) }
            .onSuccess { messages.value = it; repository.cachePut("msgs_$channelId", it) }
            .onFailure { notice.value = it.message }
        threadLoading.value = false
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChatThread(
    repository: ApiMarketplaceRepository,
    summary: ChatSummary,
    selected: MutableState<ChatSummary?>,
    chats: MutableState<List<ChatSummary>>,
    loading: MutableState<Boolean>,
    notice: MutableState<String?>,
    onOpen: (Boolean) -> Unit,
) {
    val s = LocalStrings.current
    val channelId = summary.channelId
    val threadScope = rememberCoroutineScope()
    // Keyed state is dropped when channelId changes. The thread opens showing its cached messages.
    val messages = remember(channelId) { mutableStateOf(repository.cached<List<ChatMessage>>("msgs_$channelId") ?: emptyList()) }
    val threadLoading = remember { mutableStateOf(false) }
    val context = remember(channelId) { mutableStateOf<ChatContext?>(null) }
    // Messages not yet confirmed by the server; a failed one stays with a retry.
    val outbox = remember(channelId) { mutableStateOf(listOf<ChatMessage>()) }
    // Holds the ids of outbox messages whose last send failed.
    val failed = remember(channelId) { mutableStateOf(setOf<String>()) }
    val draft = remember(channelId) { mutableStateOf("") }
    val replyTo = remember(channelId) { mutableStateOf<ChatMessage?>(null) }
    val attachments = remember(channelId) { mutableStateOf(listOf<ChatAttachment>()) }
    val uploading = remember { mutableStateOf(false) }
    val uploadNotice = remember { mutableStateOf("") }
    val highlightId = remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    var menuOpen by remember { mutableStateOf(false) }
    var confirmBlock by remember { mutableStateOf(false) }
    var reporting by remember { mutableStateOf(false) }
    // Cancelling the picker gives an empty list, which uploads nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) threadScope.launch { uploadChatAttachments(uploading, uploadNotice, uris, repository, attachments) }
    }

    // Reports the thread as open. The disposer built from onOpen is this effect's result, run when
    // the thread leaves composition.
    DisposableEffect(Unit) {
        onOpen(true)
        ThreadOpenDisposer(onOpen)
    }
    // System back returns to the chat list instead of leaving the screen.
    BackHandler { selected.value = null }
    // Messages load in their own coroutine while the context is fetched. A failed context fetch is
    // ignored, and the chat is marked read either way.
    LaunchedEffect(channelId) {
        notice.value = null
        loadMessages(threadScope, repository, messages, threadLoading, notice, channelId)
        runCatching { repository.chatContext(channelId) }.onSuccess { ctx ->
            context.value = ctx
            // If the thread was closed meanwhile, selected stays null.
            selected.value = selected.value?.copy(kind = ctx.kind, accepted = ctx.accepted)
        }
        repository.markChatRead(channelId)
    }

    // The context's first peer wins over the summary's, which may be missing for a deep link.
    val peer = context.value?.peers?.firstOrNull() ?: summary.peer
    // A request is a chat the peer opened and this user has not accepted yet.
    val isRequest = !summary.accepted && context.value?.peers?.any { it.accepted } == true

    // The id is removed from failed before sending, so a retry shows as sending again. On failure
    // the message stays in the outbox, marked failed.
    fun send(message: ChatMessage) {
        failed.value = failed.value - message.id
        threadScope.launch {
            runCatching { repository.sendChatMessage(channelId, message.content, message.replyToMessageId, message.attachments) }
                .onSuccess { sent ->
                    outbox.value = outbox.value - message
                    // A reload that ran meanwhile may already hold it; keys must stay unique.
                    messages.value = messages.value.filter { it.id != sent.id } + sent
                    // The cache is updated so the list's preview shows the sent message.
                    repository.cachePut("msgs_$channelId", messages.value)
                    // Replying to a request accepts it on the server.
                    if (isRequest) selected.value = summary.copy(accepted = true)
                    repository.markChatSent(channelId)
                }
                .onFailure { failed.value = failed.value + message.id; notice.value = it.message }
        }
    }

    fun sendDraft() {
        // A message may have no text if it has attachments; with neither, nothing is sent.
        val text = draft.value.trim()
        if (text.isEmpty() && attachments.value.isEmpty()) return
        val message = ChatMessage(
            id = "local-${System.nanoTime()}", content = text, mine = true,
            replyToMessageId = replyTo.value?.id.orEmpty(), attachments = attachments.value,
            createdAtMillis = System.currentTimeMillis(),
        )
        // The draft, reply and attachments are cleared before the request, so the next message can
        // be written while this one sends.
        outbox.value = outbox.value + message
        draft.value = ""
        replyTo.value = null
        attachments.value = emptyList()
        // The list is reversed, so its first item is the newest message.
        threadScope.launch { scrollChatThreadToTop(listState) }
        send(message)
    }

    // Outbox messages come after the loaded ones, so pending messages are the newest rows.
    val rows = chatRows(messages.value.map { it to SendStatus.NONE } +
        outbox.value.map { it to if (it.id in failed.value) SendStatus.FAILED else SendStatus.SENDING })
    Column(Modifier.fillMaxSize().imePadding()) {
        TopAppBar(
            title = {
                Column {
                    Text(summary.title.ifBlank { peer?.displayName.orEmpty() }, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(if (summary.kind == "booking") s.bookingChat else s.directMessage, style = MaterialTheme.typography.labelSmall)
                }
            },
            navigationIcon = {
                IconButton({ selected.value = null }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, s.back) }
            },
            actions = {
                if (peer != null) {
                    IconButton({ menuOpen = true }) { Icon(Icons.Filled.MoreVert, s.moreOptions) }
                    DropdownMenu(menuOpen, { menuOpen = false }) {
                        DropdownMenuItem({ Text(s.blockUser) }, { menuOpen = false; confirmBlock = true })
                        DropdownMenuItem({ Text(s.reportUser) }, { menuOpen = false; reporting = true })
                    }
                }
            },
        )
        if (threadLoading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        notice.value?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.primary) }
        if (isRequest) {
            AppCard(Modifier.padding(12.dp)) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(s.messageRequest, style = MaterialTheme.typography.titleSmall)
                    Text(s.requestReplyHint, style = MaterialTheme.typography.bodySmall)
                    Button(
                        onClick = {
                            threadScope.launch {
                                acceptCurrentChat(repository, summary, selected, threadScope, messages, threadLoading, notice, loading, chats)
                            }
                        },
                        content = chatsAcceptLabel,
                    )
                }
            }
        }
        val threadContent = ChatThreadItemContent(rows, messages.value, { replyTo.value = it }, rows, threadScope, listState, { send(it) }, highlightId)
        // reverseLayout puts index 0 at the bottom, and the rows come newest first.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, reverseLayout = true) {
            items(
                rows.size,
                key = ChatThreadItemKey({ row -> if (row is ChatRowItem.DayDivider) row.key else (row as ChatRowItem.Bubble).message.id }, rows),
                contentType = ChatThreadItemContentType(ChatThreadNullContentType, rows),
            ) { threadContent.invoke(this, it) }
        }
        replyTo.value?.let { original ->
            Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(original.content, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                IconButton({ replyTo.value = null }) { Icon(Icons.Filled.Close, s.cancel) }
            }
        }
        val pending = attachments.value
        if (pending.isNotEmpty()) {
            LazyRow(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Pending attachments are keyed by URL, so two with the same URL would clash.
                items(pending.size, key = ItemKeyLookup({ it.url }, pending), contentType = ItemContentTypeLookup(PendingAttachmentNullContentType, pending)) { i ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("\uD83D\uDCCE ${pending[i].name}", style = MaterialTheme.typography.bodySmall)
                        TextButton({ attachments.value = attachments.value - pending[i] }, content = chatsRemoveLabel)
                    }
                }
            }
        }
        if (uploading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (uploadNotice.value.isNotBlank()) Text(uploadNotice.value, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error)
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton({ picker.launch("*/*") }, enabled = !uploading.value) { Icon(Icons.Filled.AttachFile, s.attachFiles) }
            OutlinedTextField(draft.value, { draft.value = it }, Modifier.weight(1f), label = chatsMessageLabel, placeholder = { Text(s.typeMessage) })
            // Sending is disabled during an upload, so the message cannot go out without files
            // still arriving.
            IconButton(::sendDraft, enabled = !uploading.value) { Icon(Icons.AutoMirrored.Filled.Send, s.send) }
        }
    }

    // Blocking closes the thread. A blank server reply leaves no notice.
    if (confirmBlock && peer != null) {
        AlertDialog(
            onDismissRequest = { confirmBlock = false },
            text = { Text(s.blockUserBody) },
            confirmButton = {
                TextButton({
                    confirmBlock = false
                    threadScope.launch {
                        runCatching { repository.blockUser(peer.userId) }
                            .onSuccess { notice.value = it.ifBlank { null }; selected.value = null }
                            .onFailure { notice.value = it.message }
                    }
                }) { Text(s.blockUser) }
            },
            dismissButton = { TextButton({ confirmBlock = false }) { Text(s.cancel) } },
        )
    }
    if (reporting && peer != null) {
        // The reason resets each time the dialog opens and is sent as typed, even when empty.
        var reason by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { reporting = false },
            title = { Text(s.reportUser) },
            text = { OutlinedTextField(reason, { reason = it }, label = { Text(s.reportDetailsHint) }) },
            confirmButton = {
                TextButton({
                    reporting = false
                    threadScope.launch {
                        runCatching { repository.report("user", peer.userId, reason) }
                            .onSuccess { notice.value = s.userReported }
                            .onFailure { notice.value = it.message }
                    }
                }) { Text(s.reportSubmit) }
            },
            dismissButton = { TextButton({ reporting = false }) { Text(s.cancel) } },
        )
    }
}

/**
 * The thread's rows newest first (the list is reversed): a divider opens each day, and messages of
 * one sender less than five minutes apart on the same day form a group.
 */
private fun chatRows(all: List<Pair<ChatMessage, SendStatus>>): List<ChatRowItem> {
    val zone = ZoneId.systemDefault()
    fun day(m: ChatMessage) = Instant.ofEpochMilli(m.createdAtMillis).atZone(zone).toLocalDate()
    // Two messages are grouped when they are on the same side, have the same sender (for the other
    // side), fall on the same day and are under 300,000 ms apart. Example: 10:00:00 and 10:04:59
    // group; 10:05:00 does not.
    fun grouped(a: ChatMessage, b: ChatMessage) = a.mine == b.mine && (a.mine || a.senderEncrypteUserId == b.senderEncrypteUserId) &&
        day(a) == day(b) && b.createdAtMillis - a.createdAtMillis < 300_000
    val rows = mutableListOf<ChatRowItem>()
    // The input is read oldest first. Neighbours are compared before the list is reversed.
    all.forEachIndexed { i, (message, status) ->
        val prev = all.getOrNull(i - 1)?.first
        val next = all.getOrNull(i + 1)?.first
        if (prev == null || day(prev) != day(message)) {
            // A divider is added at each change of day, with the date in its key.
            rows += ChatRowItem.DayDivider("day-${day(message)}", day(message).format(DateTimeFormatter.ofPattern("EEE, d MMM yyyy")))
        }
        // The first flag is true when the message starts a group, the second when it ends one.
        rows += ChatRowItem.Bubble(message, prev == null || !grouped(prev, message), next == null || !grouped(message, next), status)
    }
    // asReversed gives a reversed view, newest first, to match reverseLayout.
    return rows.asReversed()
}

@Composable
internal fun DayDividerRow(label: String) {
    Text(
        label,
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
    )
}

/**
 * One message: the quoted original of a reply (tap to jump to it), its files and text. Swiping it
 * sideways past a threshold replies to it; it springs back either way.
 */
@Composable
internal fun MessageBubble(
    message: ChatMessage,
    showTail: Boolean,
    showTimestamp: Boolean,
    status: SendStatus,
    highlighted: Boolean,
    messages: List<ChatMessage>,
    onReply: (ChatMessage) -> Unit,
    onJumpToOriginal: (String) -> Unit,
    onRetry: () -> Unit,
) {
    val s = LocalStrings.current
    val colors = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    // Horizontal drag offset in pixels, separate for each bubble.
    val offsetX = remember { mutableStateOf(0f) }
    // The tail is the sharp corner on the sender's side of a group's first bubble.
    val shape = RoundedCornerShape(
        topStart = if (showTail && !message.mine) 4.dp else 16.dp,
        topEnd = if (showTail && message.mine) 4.dp else 16.dp,
        bottomStart = 16.dp,
        bottomEnd = 16.dp,
    )
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = if (showTail) 4.dp else 1.dp),
        horizontalAlignment = if (message.mine) Alignment.End else Alignment.Start,
    ) {
        // The sender's name appears only on the first bubble of another sender's group.
        if (showTail && !message.mine && message.senderName.isNotBlank()) {
            Text(message.senderName, style = MaterialTheme.typography.labelSmall, color = colors.onSurfaceVariant)
        }
        Column(
            Modifier.widthIn(max = 300.dp)
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .pointerInput(message.id) {
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            if (abs(offsetX.value) > 120f) onReply(message)
                            scope.launch { animateBubbleOffsetOnDragEnd(offsetX) }
                        },
                        onDragCancel = { scope.launch { animateBubbleOffsetOnDragCancel(offsetX) } },
                    ) { _, dragAmount -> offsetX.value = (offsetX.value + dragAmount).coerceIn(-200f, 200f) }
                }
                .clip(shape)
                .background(if (highlighted) colors.tertiaryContainer else if (message.mine) colors.primaryContainer else colors.surfaceContainerHigh)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The original is looked up only among loaded messages; when it is not found, no quote
            // is shown. An original with no text shows a paperclip.
            messages.firstOrNull { it.id == message.replyToMessageId }?.let { original ->
                Text(
                    original.content.ifBlank { "\uD83D\uDCCE" },
                    Modifier.clip(RoundedCornerShape(8.dp)).background(colors.surfaceVariant).clickable { onJumpToOriginal(original.id) }.padding(6.dp),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            val files = message.attachments
            if (files.isNotEmpty()) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(files.size, key = ItemKeyLookup({ it.url }, files), contentType = ItemContentTypeLookup(AttachmentNullContentType, files)) { i ->
                        val file = files[i]
                        // A link that cannot be opened is ignored.
                        val open = Modifier.clickable { runCatching { uriHandler.openUri(file.url) } }
                        // Files with an image/ content type show as a photo; all others show as
                        // their name.
                        if (file.contentType.startsWith("image/")) ListingPhoto(file.url, open.size(160.dp).clip(RoundedCornerShape(8.dp)))
                        else Text("\uD83D\uDCCE ${file.name}", open, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            if (message.content.isNotBlank()) Text(message.content)
        }
        // A sent message shows its time only at the end of its group. An unsent one shows its
        // state instead.
        when (status) {
            SendStatus.FAILED -> TextButton(onRetry) { Text(s.retry, color = colors.error) }
            SendStatus.SENDING -> Text("…", style = MaterialTheme.typography.labelSmall)
            SendStatus.NONE -> if (showTimestamp) {
                Text(
                    Instant.ofEpochMilli(message.createdAtMillis).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm")),
                    style = MaterialTheme.typography.labelSmall,
                    color = colors.onSurfaceVariant,
                )
            }
        }
    }
}

/** Scrolls to a reply's original and highlights it for a moment; an original not loaded is ignored. */
internal fun jumpToOriginal(
    displayRows: List<ChatRowItem>,
    threadScope: CoroutineScope,
    listState: LazyListState,
    highlightId: MutableState<String>,
    originalId: String,
) {
    // The index is into the same rows the list shows, so it is the LazyColumn index.
    val index = displayRows.indexOfFirst { it is ChatRowItem.Bubble && it.message.id == originalId }
    if (index < 0) return
    highlightId.value = originalId
    threadScope.launch {
        listState.animateScrollToItem(index)
        delay(1_500)
        // The highlight is cleared only if no later jump has replaced it during the 1.5 s.
        if (highlightId.value == originalId) highlightId.value = ""
    }
}
