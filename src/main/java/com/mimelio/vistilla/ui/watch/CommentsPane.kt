/*
 * Shows a video's comments as threads and hosts the comment writer and the video-reply studio on
 * top of them. CommentsPane keeps all writer state in remembered values: the open flag, reply
 * target, text, pictures, moment flag, error and filming flags. It passes these to
 * CommentsPaneSurface, so the writer and each thread's Reply action read and write the same
 * values. The flat comment list is split into top-level threads, and CommentItem draws each thread
 * with its replies under it. CommentItem hands its action row to CommentBodyContent. Reactions and
 * posted video replies end by calling the reload callback, so the list is refetched rather than
 * edited locally.
 */
package com.mimelio.vistilla.ui.watch

import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddComment
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.mimelio.vistilla.VistillaApp
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Comment
import com.mimelio.vistilla.data.CommentList
import com.mimelio.vistilla.data.User
import com.mimelio.vistilla.ui.components.Avatar
import com.mimelio.vistilla.ui.components.EmptyState
import com.mimelio.vistilla.ui.components.Shimmer
import com.mimelio.vistilla.ui.components.tourSpot
import com.mimelio.vistilla.ui.i18n.Text
import com.mimelio.vistilla.util.relativeTime
import com.mimelio.vistilla.util.timecode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The comments tab: threads with their replies and video replies, the focused comment scrolled
 * into view, the Comment button that opens the writer, and the reply studio while filming.
 * [onComment] reloads the list after any change.
 */
@Composable
fun CommentsPane(
    videoId: String,
    list: CommentList?,
    position: Long,
    onSeek: (Long) -> Unit,
    onComment: () -> Unit,
    onOpenVideo: (String) -> Unit,
    teamId: String?,
    focusCommentId: String?,
    onCollapse: () -> Unit,
) {
    val api = VistillaApp.instance.api
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val writing = remember { mutableStateOf(false) }
    val replyTo = remember { mutableStateOf<Comment?>(null) }
    val atMoment = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val pictures = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val text = remember { mutableStateOf("") }
    val filmingAt = remember { mutableStateOf<Long?>(null) }
    val filming = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    // Who is signed in: marks your own comments and names your video replies.
    val me = remember { mutableStateOf<User?>(null) }
    // A failed lookup leaves this null, so no comment counts as yours and the studio gets a null
    // name; the pane itself still works.
    LaunchedEffect(Unit) { me.value = runCatching { api.me().user }.getOrNull() }
    // Four pictures at most; the writer hides its add button at four.
    val pickPictures = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(4)) {
        // New picks are appended to those already held and then cut to four, so with three held
        // and two picked the second new one is dropped. The launcher's own limit of four applies
        // only to a single pick.
        pictures.value = (pictures.value + it).take(4)
    }
    // The keyboard comes up with the writer, also when Reply opens it.
    LaunchedEffect(writing.value) { if (writing.value) runCatching { focus.requestFocus() } }

    // The list is flat: replies carry their thread's id.
    val all = list?.comments.orEmpty()
    // Threads keep the order they have in the server's list, and each becomes exactly one
    // LazyColumn item, so a thread's index here is also its item index.
    val threads = all.filter { it.parentId == null }
    val listState = rememberLazyListState()
    // Once the list is there, the thread holding the focused comment is scrolled to, with the
    // header collapsed so that it shows.
    LaunchedEffect(focusCommentId, list == null) {
        // Nothing happens when no comment is focused or the focused id is not in the loaded list.
        val target = all.firstOrNull { it.id == focusCommentId } ?: return@LaunchedEffect
        // A reply resolves to its thread: a focused reply whose parentId is the third thread's id
        // gives index 2. A parent missing from the threads gives -1, which skips the scroll.
        val index = threads.indexOfFirst { it.id == (target.parentId ?: target.id) }
        if (index >= 0) {
            // The header is collapsed before the scroll starts so the scroll measures against the
            // larger viewport.
            onCollapse()
            listState.animateScrollToItem(index)
        }
    }
    Box(Modifier.fillMaxSize()) {
        when {
            // A null list means the load has not finished; an empty but loaded list falls through
            // to the empty state instead.
            list == null -> Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                repeat(3) { Shimmer(Modifier.fillMaxWidth().height(64.dp)) }
            }
            threads.isEmpty() -> EmptyState(Icons.Rounded.ChatBubbleOutline, "No comments yet", "Tap Comment to write the first one.")
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 96.dp),
            ) {
                // Threads are keyed by comment id, so a reload that reorders or inserts threads
                // keeps each item's remembered state, such as an open emoji menu, with its own
                // comment.
                items(
                    threads.size,
                    key = CommentsPaneItemKey({ (it as Comment).id }, threads),
                    contentType = CommentsPaneItemContentType(CommentsPaneDefaultContentType, threads),
                ) { index ->
                    val thread = threads[index]
                    Column {
                        // Only threads get a Reply action, built on the shared replyTo and writing
                        // states. The author id must be non-null before comparing, because a null
                        // author id would otherwise equal a null me.
                        CommentItem(
                            thread, ReplyAction(thread, replyTo, writing), thread.id == focusCommentId, list.canModerate,
                            thread.author.id != null && thread.author.id == me.value?.id, position, scope, api, onComment, onSeek, onOpenVideo,
                        )
                        // Replies sit indented under their thread; they take reactions only.
                        for (reply in all.filter { it.parentId == thread.id }) {
                            // Each reply needs a fresh scan of the whole list, so the work grows
                            // with threads times comments. The 42 dp indent equals the 32 dp
                            // avatar plus the 10 dp spacer, so a reply's avatar lines up with its
                            // thread's text.
                            Box(Modifier.padding(start = 42.dp)) {
                                CommentItem(
                                    reply, null, reply.id == focusCommentId, list.canModerate,
                                    reply.author.id != null && reply.author.id == me.value?.id, position, scope, api, onComment, onSeek, onOpenVideo,
                                )
                            }
                        }
                    }
                }
            }
        }
        // Opens the writer for a new comment about the whole video.
        ExtendedFloatingActionButton(
            onClick = { replyTo.value = null; writing.value = true },
            icon = { Icon(Icons.Rounded.AddComment, null) },
            text = { Text("Comment") },
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp).tourSpot("comment"),
        )
        // Drawn after the list and the button inside the same Box, the writer sits on top of both
        // while open.
        if (writing.value) {
            CommentsPaneSurface(
                writing, replyTo, atMoment, position, error, pictures, focus, pickPictures,
                teamId, scope, context, api, videoId, onComment, text, filmingAt, filming, busy,
            )
        }
        // The writer's camera button starts filming; a reply target stays the clip's parent.
        if (filming.value && teamId != null) {
            // Read at composition, so whichever comment Reply last targeted becomes the clip's
            // parent. Both callbacks clear it so the next comment starts without a target.
            val parent = replyTo.value
            VideoReplyStudio(
                videoId, teamId, me.value?.name, parent?.id, parent?.author?.name, filmingAt.value ?: position,
                close = { filming.value = false; replyTo.value = null },
                posted = { filming.value = false; replyTo.value = null; onComment() },
            )
        }
    }
}

/** One comment: who and when, its moment, body, pictures, video reply, reactions and actions. */
@Composable
private fun CommentItem(
    comment: Comment,
    reply: (() -> Unit)?,
    focused: Boolean,
    canModerate: Boolean,
    mine: Boolean,
    position: Long,
    scope: CoroutineScope,
    api: Api,
    reload: () -> Unit,
    onSeek: (Long) -> Unit,
    onOpenVideo: (String) -> Unit,
) {
    // Local to each comment, so only one comment's emoji menu opens per tap. CommentBodyContent
    // sets this flag and CommentBodyMenu clears it.
    val picking = remember { mutableStateOf(false) }
    // A null timecode marks a comment about the whole video: it gets no moment chip and its row is
    // not tappable.
    val at = comment.timecodeMs
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (focused) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f) else Color.Transparent)
            // A comment pinned to a moment plays from there when tapped.
            .then(if (at != null) Modifier.clickable { onSeek(at) } else Modifier)
            .padding(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Avatar(comment.author.name, comment.author.avatarHue, comment.author.avatarUrl, size = 32.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The name's weight has fill = false, so it shrinks and ellipsizes only when space
                // runs out, keeping the time, chip and Resolved label visible.
                Text(
                    AnnotatedString(comment.author.name),
                    modifier = Modifier.weight(1f, fill = false),
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(relativeTime(comment.createdAt), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (at != null) {
                    Text(
                        timecode(at),
                        modifier = Modifier.clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer).padding(horizontal = 8.dp, vertical = 2.dp),
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                if (comment.resolvedAt != null) {
                    Text("Resolved", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.tertiary)
                }
            }
            if (comment.body.isNotBlank()) {
                Text(AnnotatedString(comment.body), modifier = Modifier.padding(top = 2.dp), style = MaterialTheme.typography.bodyMedium)
            }
            if (comment.images.isNotEmpty()) {
                Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (image in comment.images) {
                        // A picture comes as a data URI or as a path on the server.
                        AsyncImage(
                            model = if (image.startsWith("data:")) Base64.decode(image.substringAfter(','), Base64.DEFAULT) else api.url(image),
                            contentDescription = null,
                            modifier = Modifier.size(72.dp).clip(RoundedCornerShape(10.dp)),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            }
            comment.videoReply?.let { clip ->
                // A video reply is a video of its own; tapping it opens it.
                Box(
                    Modifier.padding(top = 6.dp).size(width = 160.dp, height = 90.dp).clip(RoundedCornerShape(12.dp))
                        .background(Color.Black).clickable { onOpenVideo(clip.id) },
                    contentAlignment = Alignment.Center,
                ) {
                    // With no thumbnail the box stays black, with only the play icon and duration
                    // over it.
                    clip.thumbnailUrl?.let {
                        AsyncImage(model = api.url(it), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    }
                    Icon(Icons.Rounded.PlayCircle, "Play the video reply", Modifier.size(36.dp), tint = Color.White)
                    Text(
                        timecode(clip.durationMs),
                        modifier = Modifier.align(Alignment.BottomEnd).padding(6.dp),
                        color = Color.White,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // These chips only display counts; yours are shaded with the primary container colour.
            // Adding a reaction goes through CommentBodyMenu.
            if (comment.reactions.isNotEmpty()) {
                Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (r in comment.reactions) {
                        Text(
                            "${r.emoji} ${r.count}",
                            modifier = Modifier.clip(CircleShape)
                                .background(if (r.mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh)
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
            FlowRow(verticalArrangement = Arrangement.Center) {
                // CommentBodyContent gets the reply action, moderation right, ownership and
                // current position, plus the picking flag it shares with CommentBodyMenu.
                with(CommentBodyContent(reply, canModerate, comment, scope, api, reload, mine, position, picking)) { Content() }
            }
        }
    }
}

/** One action under a comment: a small icon and its label. */
@Composable
internal fun CommentAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    // The fixed 34 dp height and narrow padding keep several actions on one line of the FlowRow.
    TextButton(onClick = onClick, contentPadding = PaddingValues(horizontal = 8.dp), modifier = Modifier.height(34.dp)) {
        Icon(icon, null, Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text(label, style = MaterialTheme.typography.labelMedium)
    }
}

/** The emoji choices for a comment: picking one sends it, closes the menu and reloads. */
@Composable
internal fun CommentBodyMenu(scope: CoroutineScope, api: Api, comment: Comment, reload: () -> Unit, picking: MutableState<Boolean>) {
    Row(Modifier.padding(horizontal = 8.dp)) {
        for (emoji in EMOJI) {
            Text(
                emoji,
                modifier = Modifier.clip(CircleShape).clickable {
                    // The menu closes at once, before the request starts, so it does not stay open
                    // while the network call runs.
                    picking.value = false
                    scope.launch {
                        // A failed reaction still reloads, which shows what the server holds.
                        runCatching { api.react(comment.id, emoji) }
                        // Reload runs after the request finishes, successful or not, so the counts
                        // shown come from the server.
                        reload()
                    }
                }.padding(8.dp),
                fontSize = 22.sp,
            )
        }
    }
}

/** The chip naming whom you reply to; tapping it drops the reply. */
@Composable
internal fun AssistLabel(label: String, onClear: () -> Unit) {
    AssistChip(
        onClick = onClear,
        label = { Text(label) },
        trailingIcon = { Icon(Icons.Rounded.Close, "Cancel the reply", Modifier.size(16.dp)) },
        shape = RoundedCornerShape(50),
    )
}
