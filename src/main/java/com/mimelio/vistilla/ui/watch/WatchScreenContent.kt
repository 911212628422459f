/*
 * Lays out the watch screen: a top bar, then a header made of the player and the video details,
 * then tabbed comment, transcript and summary panes. The caller owns all screen state as
 * MutableState holders; this code reads them, writes them from taps, and launches Api calls on the
 * given scope. The header collapses through two shared values: headerHeight, the measured height
 * of the header content, and headerOffset, which runs from minus that height up to 0. Nested
 * scrolls and drags in the lower column reach shift through shiftRef, which moves headerOffset. An
 * error, or a video that has not loaded yet, ends the layout early with a banner or a skeleton.
 */
package com.mimelio.vistilla.ui.watch

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.ContentCut
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.IosShare
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Chapter
import com.mimelio.vistilla.data.CommentList
import com.mimelio.vistilla.data.MomentList
import com.mimelio.vistilla.data.Summary
import com.mimelio.vistilla.data.Team
import com.mimelio.vistilla.data.Transcript
import com.mimelio.vistilla.data.VideoDetail
import com.mimelio.vistilla.data.links
import com.mimelio.vistilla.ui.components.Avatar
import com.mimelio.vistilla.ui.components.Shimmer
import com.mimelio.vistilla.ui.components.StatusBanner
import com.mimelio.vistilla.ui.components.TourButton
import com.mimelio.vistilla.ui.components.TourState
import com.mimelio.vistilla.ui.components.tourSpot
import com.mimelio.vistilla.ui.i18n.Text
import com.mimelio.vistilla.util.relativeTime
import com.mimelio.vistilla.util.timecode
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Receives every piece of watch state as a hoisted holder, so it keeps no state of its own beyond
 * remembered objects. shiftRef must outlive recompositions, because the remembered scroll
 * connection and drag state call whatever function it holds at that moment.
 */
@Composable
internal fun BoxScope.WatchScreenContent(
    shiftRef: Shift,
    detail: MutableState<VideoDetail?>,
    onBack: () -> Unit,
    tour: TourState,
    headerOffset: MutableFloatState,
    tab: MutableState<Int>,
    chapters: MutableState<List<Chapter>>,
    error: MutableState<String?>,
    headerHeight: MutableIntState,
    vistillaPlayer: @Composable (Modifier) -> Unit,
    player: ExoPlayer,
    context: Context,
    pickImage: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    scope: CoroutineScope,
    api: Api,
    renaming: MutableState<Boolean>,
    channels: MutableState<List<Team>>,
    moving: MutableState<Boolean>,
    editingLinks: MutableState<Boolean>,
    cutting: MutableState<Boolean>,
    insights: MutableState<Boolean>,
    sharing: MutableState<Boolean>,
    deleting: MutableState<Boolean>,
    trimming: MutableState<Boolean>,
    imageNote: MutableState<String?>,
    moments: MutableState<MomentList?>,
    videoId: String,
    position: MutableLongState,
    removingChapter: MutableState<Chapter?>,
    openVideo: (String) -> Unit,
    focusComment: String?,
    appLang: State<String>,
    comments: MutableState<CommentList?>,
    transcript: MutableState<Transcript?>,
    summary: MutableState<Summary?>,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        // Width over height, clamped to [0.56, 2.4], with 16:9 when the video is not loaded or a
        // dimension is zero or negative. For example, 1080×1920 gives 0.5625 and is kept, while
        // 3840×1080 gives about 3.56 and is clamped to 2.4.
        val ratio = (detail.value?.video?.let { video ->
                if (video.width > 0 && video.height > 0)
                    (video.width.toFloat() / video.height).coerceIn(0.56f, 24f / 10f)
                else null
            }) ?: (16f / 9f)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 6.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Back") }
            Text(
                "Vistilla",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
            )
            // (Re)starts the watch tour once the video is ready.
            if (detail.value?.video?.status == "ready") {
                // The tour button appears only when the status is "ready"; its callback is built
                // from the tour, detail, headerOffset, tab and chapters holders.
                TourButton(onClick = StartTourCallback(tour, detail, headerOffset, tab, chapters), modifier = Modifier.padding(end = 6.dp))
            }
        }
        // Before the video loads, a proportioned skeleton; while it is still
        // processing, a black placeholder with its status.
        val visibleAspectRatio = ratio.coerceAtLeast(1f)
            // The placeholders use visibleAspectRatio, which raises a portrait ratio to 1, so a
            // 0.5625 video gets a square box rather than a tall one. Once the status is "ready",
            // nothing is drawn here; the player is drawn inside the collapsing header further
            // down.
            if (detail.value?.video == null) {
                Shimmer(Modifier.fillMaxWidth().aspectRatio(visibleAspectRatio))
            } else if (detail.value?.video?.status != "ready") {
                Box(Modifier.fillMaxWidth().aspectRatio(visibleAspectRatio).background(Color.Black), contentAlignment = Alignment.TopStart) {
                    Text(
                        if (detail.value?.video?.status == "uploading") "Still uploading…" else "Getting it ready…",
                        modifier = Modifier.align(Alignment.Center),
                        color = Color.White,
                    )
                }
            }

        // An error replaces everything below it: return@Column leaves the outer Column, so neither
        // the header nor the panes are composed. A placeholder already drawn above the banner
        // stays visible.
        error.value?.let {
            StatusBanner(it, isError = true, modifier = Modifier.padding(16.dp))
            return@Column
        }

        val video = detail.value?.video
        // Before the video loads, a skeleton of the details.
        if (video == null) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Shimmer(Modifier.fillMaxWidth(0.7f).height(26.dp))
                Shimmer(Modifier.fillMaxWidth().height(80.dp))
            }
            return@Column
        }
        // The !! cannot fail at this point, because video was read from detail.value and checked
        // for null just above.
        val canEdit = detail.value!!.canEdit

        // The header (player and details) collapses as the panes below are
        // scrolled or dragged.
        val headerHeightPx = headerHeight.intValue.toFloat()
        // onPreScroll takes upward (negative) deltas before the child list sees them, so the
        // header collapses before the list scrolls. onPostScroll takes only the downward delta the
        // child left over, so the header expands only once the list is at its top. The object is
        // remembered without keys, so it calls through shiftRef rather than shift directly; that
        // way it always reaches the shift that captures the current header height.
        val collapse = remember {
            object : NestedScrollConnection {
                override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset =
                    if (available.y < 0f) Offset(0f, shiftRef.value(available.y)) else Offset.Zero

                override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset =
                    if (available.y > 0f) Offset(0f, shiftRef.value(available.y)) else Offset.Zero
            }
        }
        // Moves the header by delta within [-height, 0] and returns the part used.
        fun shift(delta: Float): Float {
            // Example: height 300, offset -250 and delta -80 give -330, clamped to -300. The
            // consumed part is -50, and the remaining -30 is left for the list to scroll.
            val next = (headerOffset.floatValue + delta).coerceIn(-headerHeightPx, 0f)
            val consumed = next - headerOffset.floatValue
            headerOffset.floatValue = next
            return consumed
        }
        // The reference is rebuilt whenever the measured height changes, so the clamp uses the new
        // bound.
        shiftRef.value = remember(headerHeightPx) { ::shift }
        // The drag modifier covers the whole lower column, header included, and sends every
        // vertical drag delta to the current shift function. Its consumed result is not used here.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .nestedScroll(collapse)
                .draggable(rememberDraggableState { shiftRef.value(it) }, Orientation.Vertical),
        ) {
            val density = LocalDensity.current
            // Measured height plus the offset, which is never positive, floored at 0. For example,
            // 300 px with an offset of -120 shows 180 px, which is then converted to dp.
            val visibleHeight = with(density) { (headerHeight.intValue + headerOffset.floatValue).coerceAtLeast(0f).toDp() }
            // The box takes a fixed height only after the first measurement; before that the
            // header has its natural height. Clipping hides the part that has moved up past the
            // top edge.
            Box(
                Modifier
                    .fillMaxWidth()
                    .then(if (headerHeight.intValue > 0) Modifier.height(visibleHeight) else Modifier)
                    .clipToBounds(),
            ) {
            // An unbounded wrapContentHeight lets this column measure at its full natural height
            // even while the box around it is shorter. That natural height is stored in
            // headerHeight, and the offset is clamped again in case the header shrank. For
            // example, if the height drops to 200 while the offset is -300, the offset becomes
            // -200. The offset modifier then moves the content up by headerOffset.
            Column(
                Modifier
                    .wrapContentHeight(align = Alignment.Top, unbounded = true)
                    .onSizeChanged {
                        headerHeight.intValue = it.height
                        headerOffset.floatValue = headerOffset.floatValue.coerceAtLeast(-it.height.toFloat())
                    }
                    .offset { IntOffset(0, headerOffset.floatValue.roundToInt()) },
            ) {
            val screenHeight = LocalConfiguration.current.screenHeightDp
            // The width cap is screenHeight × 0.62 × visibleAspectRatio. On an 800 dp screen with
            // ratio 1.6, the maximum width is about 794 dp, which makes the player about 496 dp
            // tall.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            // Caps the player's height at 62% of the screen.
            vistillaPlayer(
                Modifier
                    .widthIn(max = (screenHeight * 0.62f * visibleAspectRatio).dp)
                    .fillMaxWidth(),
            )
            }

            // Holds the title, uploader, owner actions, links, reactions and chapters. All of
            // these scroll away together with the player.
            Column(Modifier.padding(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 8.dp)) {
                Text(
                    AnnotatedString(video.title),
                    style = MaterialTheme.typography.headlineSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(8.dp))
                // Shows the uploader as a pill: avatar, then name, then a line with the relative
                // upload time and the duration as a timecode.
                Row(
                    modifier = Modifier.glassPill().padding(start = 4.dp, top = 4.dp, end = 16.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The uploader's avatar gets a ring in the primary colour.
                    Box(Modifier.border(1.5.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.45f), CircleShape).padding(2.dp)) {
                        Avatar(video.uploader.name, video.uploader.avatarHue, video.uploader.avatarUrl, size = 30.dp)
                    }
                    Spacer(Modifier.width(9.dp))
                    Column(Modifier.weight(1f)) {
                        Text(AnnotatedString(video.uploader.name), style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(
                            "${relativeTime(video.createdAt)} · ${timecode(video.durationMs)}",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                        )
                    }
                }
                // Owner actions.
                if (canEdit) {
                    Spacer(Modifier.height(12.dp))
                    // One horizontally scrolling row of owner actions.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState())
                            .tourSpot("owner"),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        OwnerAction(Icons.Rounded.Edit, "Rename") { renaming.value = true }
                        OwnerAction(Icons.Rounded.Image, "Image") {
                            // Opens the system picker limited to images. The picked Uri goes to
                            // whatever result callback the caller registered for this launcher.
                            pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        }
                        OwnerAction(Icons.Rounded.SwapHoriz, "Move") {
                            // moving is set only after the channels load, so the move dialog opens
                            // with the channel list already in place.
                            scope.launch {
                                loadChannels(api, video, channels, moving)
                            }
                        }
                        OwnerAction(Icons.Rounded.Link, "Links") { editingLinks.value = true }
                        // Cutting needs a playable video.
                        if (video.status == "ready") {
                            OwnerAction(Icons.Rounded.ContentCut, "Cut") {
                                // Playback is paused before the cutting flag is set, so the cut
                                // controls open on a still frame.
                                player.pause()
                                cutting.value = true
                            }
                        }
                        OwnerAction(Icons.Rounded.BarChart, "Insights") { insights.value = true }
                        OwnerAction(Icons.Rounded.IosShare, "Share") { sharing.value = true }
                        OwnerAction(Icons.Rounded.DeleteOutline, "Delete", isError = true) { deleting.value = true }
                    }
                    // Both notes below the action row show only for editors, and only while their
                    // state is set (trimming is true, or imageNote is non-null).
                    if (trimming.value) {
                        Text(
                            "Trimming this recording… it will play in a moment.",
                            modifier = Modifier.padding(top = 4.dp),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    imageNote.value?.let {
                        Text(
                            it,
                            modifier = Modifier.padding(top = 4.dp),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }

                // The video's link buttons.
                LinkButtons(video.links, Modifier.padding(top = 12.dp).tourSpot("links"))
                Spacer(Modifier.height(12.dp))
                // Reactions: one button per emoji with its count; yours is marked active.
                val myEmoji = moments.value?.moments?.firstOrNull { it.mine }?.emoji
                Row(
                    Modifier
                        .tourSpot("react")
                        .glassPill()
                        .padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Uses the emoji set sent with the moments when it is non-empty, and otherwise
                    // the EMOJI fallback. Each count covers all moments with that emoji. "Active"
                    // compares against the first moment marked mine, so only one button is ever
                    // active.
                    for (emoji in moments.value?.emoji?.takeIf { it.isNotEmpty() } ?: EMOJI) {
                        val active = emoji == myEmoji
                        val count = moments.value?.moments?.count { it.emoji == emoji } ?: 0
                        ReactionButton(emoji, active, count) {
                            // The position is read at tap time, before the coroutine starts, so
                            // the moment is stored at the frame that was showing. After adding it,
                            // the whole moment list is fetched again, which refreshes counts and
                            // the active button.
                            val at = player.currentPosition
                            scope.launch { api.addMoment(videoId, emoji, at); moments.value = api.moments(videoId) }
                        }
                    }
                }
                if (chapters.value.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    LazyRow(
                        Modifier.tourSpot("chapters"),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // One ChapterItemContent is built per pass of the row's content and shared
                        // by all items, each of which is looked up by index. Keying items by
                        // chapter id lets the row keep each item's state when chapters are added
                        // or removed.
                        val chapterItem = ChapterItemContent(chapters.value, player, context, position, chapters, detail, removingChapter)
                        itemsIndexed(chapters.value, key = { _, it -> it.id }) { index, _ ->
                            with(chapterItem) { ItemContent(index) }
                        }
                    }
                }
            } // info header column
            } // scrolling header
            } // clip box
            // The tab row sits outside the clipped header, so it stays on screen when the header
            // is fully collapsed.
            PrimaryTabRow(
                selectedTabIndex = tab.value, modifier = Modifier.tourSpot("tabs"), containerColor = Color.Transparent,
            ) {
                // Indices 0, 1 and 2 match the branches of the when below; any other value in tab
                // falls through to the summary pane.
                for ((t, label) in listOf(0 to "Comments", 1 to "Transcript", 2 to "Summary")) {
                    Tab(selected = tab.value == t, onClick = { tab.value = t }, text = { Text(label) })
                }
            }
            // Takes the height left below the tab row, which grows as the header collapses.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (tab.value) {
                    // Every pane gets the live playback position, and seeks go through
                    // player.jumpTo. A new comment triggers a reload of the whole comment list.
                    // Opening a linked video pauses playback first. onCollapse sets the offset to
                    // minus the measured height, and does nothing before the first measurement.
                    0 -> CommentsPane(
                        videoId, comments.value, position = position.longValue,
                        onSeek = { player.jumpTo(context, it) },
                        onComment = { scope.launch { comments.value = api.comments(videoId) } },
                        onOpenVideo = { player.pause(); openVideo(it) },
                        teamId = detail.value?.video?.teamId,
                        focusCommentId = focusComment,
                        // Collapses the header fully.
                        onCollapse = {
                            if (headerHeight.intValue > 0) headerOffset.floatValue = -headerHeight.intValue.toFloat()
                        },
                    )
                    // Both retries run their load helper with the transcript, summary and chapters
                    // holders, so a reload can update all three. The summary pane gets a duration
                    // of 0 when the video detail is missing.
                    1 -> TranscriptPane(
                        transcript.value, position = position.longValue,
                        editable = canEdit,
                        onSeek = { player.jumpTo(context, it) },
                        onRetry = { scope.launch { loadTranscriptThenAi(api, videoId, appLang, transcript, summary, chapters) } },
                    )
                    else -> SummaryPane(
                        summary.value,
                        editable = canEdit, position = position.longValue, durationMs = detail.value?.video?.durationMs ?: 0L,
                        onSeek = { player.jumpTo(context, it) },
                        onRetry = { scope.launch { loadSummaryThenAi(api, videoId, appLang, transcript, summary, chapters) } },
                    )
                }
            }
        }
    }
}
