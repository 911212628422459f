/*
 * Builds the screen for one video around a single ExoPlayer. The player streams through the app's
 * media cache and adds session cookies to its requests, while a set of remembered states is
 * written by loaders, effects and callbacks and read by the composables. One launched effect
 * fetches the video, its comments and its moments, polls while the server is still working, and
 * then hands the media to the player. A second effect reloads the transcript, summary and chapters
 * whenever the app language changes. Full screen, rotation and the system bars change together
 * through setFull, and leaving the screen reports the furthest point watched before the player is
 * released. The rest of the file holds the reaction chip, the owner buttons, the cut dialog with
 * its ruler, two-thumb slider and typed clock fields, and small accessors that read or assign
 * these states.
 */
package com.mimelio.vistilla.ui.watch

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.rounded.AddComment
import androidx.compose.material.icons.rounded.Bookmarks
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.EmojiEmotions
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.mimelio.vistilla.VistillaApp
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Chapter
import com.mimelio.vistilla.data.CommentList
import com.mimelio.vistilla.data.Cta
import com.mimelio.vistilla.data.MomentList
import com.mimelio.vistilla.data.Summary
import com.mimelio.vistilla.data.Team
import com.mimelio.vistilla.data.Transcript
import com.mimelio.vistilla.data.VideoDetail
import com.mimelio.vistilla.data.links
import com.mimelio.vistilla.ui.components.TourHost
import com.mimelio.vistilla.ui.components.TourState
import com.mimelio.vistilla.ui.components.TourStep
import com.mimelio.vistilla.ui.components.rememberTour
import com.mimelio.vistilla.ui.components.tourAgainStep
import com.mimelio.vistilla.ui.i18n.I18n
import com.mimelio.vistilla.ui.i18n.Text
import com.mimelio.vistilla.ui.library.NameDialog
import com.mimelio.vistilla.util.timecode
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The reactions offered when the server sends no emoji set of its own. */
internal val EMOJI = listOf("👍", "👏", "🔥", "🚀", "😂")

/**
 * One video: the player, its details and the owner's actions, then its comments, transcript and
 * summary. It plays from [startMs] when given and shows [focusCommentId] in the comments.
 */
@Composable
fun WatchScreen(
    videoId: String,
    startMs: Long?,
    onBack: () -> Unit,
    onDeleted: () -> Unit,
    openVideo: (String) -> Unit,
    focusCommentId: String?,
) {
    // The scope from rememberCoroutineScope is cancelled when WatchScreen leaves composition, so
    // saves, cuts and periodic reports launched on it stop with the screen.
    val api = VistillaApp.instance.api
    val context = LocalContext.current
    val activity = LocalActivity.current
    val scope = rememberCoroutineScope()
    val appLang = I18n.lang.collectAsState()
    val tour = rememberTour()
    val shiftRef = remember { Shift() }

    // These states are remembered without keys, so a new videoId in the same composition keeps the
    // old values until the loaders below replace them.
    val detail = remember { mutableStateOf<VideoDetail?>(null) }
    val comments = remember { mutableStateOf<CommentList?>(null) }
    val moments = remember { mutableStateOf<MomentList?>(null) }
    val chapters = remember { mutableStateOf<List<Chapter>>(emptyList()) }
    val transcript = remember { mutableStateOf<Transcript?>(null) }
    val summary = remember { mutableStateOf<Summary?>(null) }
    val tab = remember { mutableStateOf(0) }
    val headerOffset = remember { mutableFloatStateOf(0f) }
    val headerHeight = remember { mutableIntStateOf(0) }
    // Starts at startMs so the first frames show the requested point; the 250 ms loop below then
    // overwrites it with the player's own position.
    val position = remember { mutableLongStateOf(startMs ?: 0L) }
    val error = remember { mutableStateOf<String?>(null) }
    val imageNote = remember { mutableStateOf<String?>(null) }
    // Text of a notice shown over the picture, with null hiding it; the player error listener
    // below receives this state.
    val resting = remember { mutableStateOf<String?>(null) }
    val channels = remember { mutableStateOf<List<Team>>(emptyList()) }
    // A non-null chapter opens the remove-chapter confirmation at the end of WatchScreen, and
    // setting it back to null closes it.
    val removingChapter = remember { mutableStateOf<Chapter?>(null) }
    // The owner actions' dialogs and sheets, each open while its flag is set.
    val renaming = remember { mutableStateOf(false) }
    val moving = remember { mutableStateOf(false) }
    val editingLinks = remember { mutableStateOf(false) }
    val cutting = remember { mutableStateOf(false) }
    val insights = remember { mutableStateOf(false) }
    val sharing = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    val trimming = remember { mutableStateOf(false) }
    // Full screen, and the portrait hold after leaving it sideways (see setFull).
    val full = remember { mutableStateOf(false) }
    val landscape = remember { mutableStateOf(false) }

    // Media comes through the app's cache, under the key "id:size", and requests to the server
    // carry the client's session cookies.
    val player = remember {
        // Each request passes through a resolver: when api.cookieHeader returns a value for that
        // URI it is added as a Cookie header, otherwise the spec goes out unchanged.
        val cookies = ResolvingDataSource.Factory(DefaultHttpDataSource.Factory()) { spec ->
            api.cookieHeader(spec.uri.toString())?.let { spec.withAdditionalHeaders(mapOf("Cookie" to it)) } ?: spec
        }
        // The cache sits in front of the cookie-adding upstream, so cached bytes are served
        // without a request and only misses reach the server.
        val cached = CacheDataSource.Factory().setCache(VistillaApp.instance.videoCache).setUpstreamDataSourceFactory(cookies)
        // Built inside remember, so one player serves this screen's whole composition; the
        // disposable effects below take off its listener and release it.
        ExoPlayer.Builder(context).setMediaSourceFactory(DefaultMediaSourceFactory(cached)).build()
    }
    // Declared first so it is disposed last: the effects below still read the player on leave.
    DisposableEffect(player) { PlayerReleaseDisposable(player) }
    DisposableEffect(player) {
        // A new LongRef and IntRef are created each time this effect runs, so anything the
        // listener keeps in them starts over with a new listener.
        val listener = PlayerErrorListener(player, scope, Ref.LongRef(), Ref.IntRef(), resting)
        player.addListener(listener)
        // The returned disposable removes the listener when the effect leaves. Effects are
        // disposed in reverse order, so this runs before the release effect declared above.
        ListenerRemovalDisposable(player, listener)
    }

    // One viewing is one session; its furthest point is reported as playback goes and on leave.
    val session = remember { UUID.randomUUID().toString() }
    // Holds the furthest position seen in this session, in ms. It only grows, so seeking back does
    // not lower the report, and seeking forward raises it without playing that part.
    val watched = remember { mutableLongStateOf(0L) }
    DisposableEffect(player) {
        // The screen's own scope ends with it, so the last report goes out on a scope of its own.
        onDispose { reportView(CoroutineScope(Dispatchers.IO), api, videoId, session, player, watched) }
    }
    // The loop has no exit of its own; it ends when the effect's coroutine is cancelled as the
    // screen leaves composition.
    LaunchedEffect(player) {
        var ticks = 0
        while (true) {
            // Example: with watched at 60_000 and the user back at 42_000, position becomes 42_000
            // and watched stays 60_000.
            position.longValue = player.currentPosition
            watched.longValue = maxOf(watched.longValue, position.longValue)
            // Every 10 s of playing (40 ticks of 250 ms).
            if (player.isPlaying && ++ticks % 40 == 0) reportView(scope, api, videoId, session, player, watched)
            // The && in the check above short-circuits, so ticks only advances while playing:
            // paused time does not count, and reports go out on the 40th, 80th and later playing
            // ticks.
            delay(250L)
        }
    }

    // The video, its comments and moments; asked again every 3 s while it uploads or processes,
    // and played from startMs once it is ready.
    LaunchedEffect(videoId) {
        // If the first fetch fails the effect stops here: error gets the exception message or the
        // fallback text, and comments, moments and media are never requested.
        var d = try {
            api.video(videoId)
        } catch (e: Exception) {
            error.value = e.message ?: "This video could not be opened."
            return@LaunchedEffect
        }
        // The detail is published before the read mark and the other loads, so the header can show
        // while those requests are still running.
        setVideoDetail(detail, d)
        // A failed read mark is swallowed so it cannot stop the loads after it, though it still
        // runs before them.
        runCatching { api.markVideoRead(videoId) }
        LoadComments(api, videoId, comments)
        // A failed moments request keeps the list already held instead of clearing it.
        moments.value = runCatching { api.moments(videoId) }.getOrNull() ?: moments.value
        // Each failed poll keeps the last detail, so the loop waits on the old status until a
        // request succeeds; a new videoId cancels the whole loop.
        while (d.video.status == "uploading" || d.video.status == "processing") {
            delay(3000)
            d = runCatching { api.video(videoId) }.getOrNull() ?: d
            setVideoDetail(detail, d)
        }
        // Only a "ready" status hands media to the player; any other status after polling leaves
        // the player without a media item.
        if (d.video.status == "ready") {
            // The cache key joins id and size, e.g. "abc:1048576"; a file whose sizeBytes changes
            // gets a new key, so cached bytes of the earlier file are not served for it.
            player.setMediaItem(
                MediaItem.Builder().setUri(api.url(d.video.mediaUrl))
                    .setCustomCacheKey("${d.video.id}:${d.video.sizeBytes}").build(),
                startMs ?: 0L,
            )
            // prepare starts loading the item, and playWhenReady lets playback begin on its own
            // once enough is buffered.
            player.prepare()
            player.playWhenReady = true
        }
    }
    // Transcript, summary and chapters come in the app's language, so they load again when it changes.
    LaunchedEffect(videoId, appLang.value) { LoadAi(api, videoId, appLang, transcript, summary, chapters) }

    // Turning the phone sideways opens full screen, unless it is held in portrait after leaving it.
    val sideways = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Keyed on sideways, so it runs once per orientation change rather than on each recomposition.
    LaunchedEffect(sideways) {
        // After leaving full screen while sideways, setFull sets the landscape hold and locks
        // portrait; this check then keeps the same rotation from reopening full screen.
        if (sideways && !readToggle(full) && !isLandscape(landscape)) setFull(activity, full, landscape, true)
    }
    // Keyed on the hold's value, so turning the hold on or off disposes the old sensor effect and
    // creates a new one.
    DisposableEffect(isLandscape(landscape)) { createSensorEffect(activity, landscape, context) }
    // Keyed on Unit: created once and disposed only when the screen leaves composition.
    DisposableEffect(Unit) { FullscreenDisposable(full, landscape, activity) }
    // Back leaves full screen before it leaves the screen.
    BackHandler(enabled = readToggle(full)) { setFull(activity, full, landscape, false) }

    // PickVisualMedia gives a null uri when the picker closes without a choice; OnPickImage then
    // does nothing.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        OnPickImage(scope, api, videoId, context, detail, imageNote, uri)
    }
    // A composable lambda so the same player UI can fill the screen or sit in the content with
    // another modifier. Aspect examples: 1920×1080 gives 1.78, 1080×1920 gives 0.5625 raised to 1,
    // 3000×1000 gives 3 capped at 2.4, and a missing size gives 16/9.
    val vistillaPlayer: @Composable (Modifier) -> Unit = { modifier ->
        val video = detail.value?.video
        VistillaPlayer(
            player, video?.durationMs ?: 0L, comments.value?.comments.orEmpty(), chapters.value,
            transcript.value?.segments.orEmpty(), readToggle(full), { setFull(activity, full, landscape, it) }, modifier,
            // As wide as the video, but never taller than wide: the same box as the placeholder.
            video?.takeIf { it.width > 0 && it.height > 0 }?.let { (it.width.toFloat() / it.height).coerceIn(1f, 24f / 10f) } ?: (16f / 9f),
            video?.links.orEmpty(), resting.value,
        )
    }
    // In full screen only the player is composed; the header, tabs and TourHost are left out, so
    // no tour highlight or scroll content is drawn.
    if (readToggle(full)) {
        vistillaPlayer(Modifier.fillMaxSize())
    } else {
        TourHost(tour) {
            // The call returns a function that is invoked at once with the trailing (); it gets
            // the same state instances the dialogs below use, so a flag set there opens a dialog
            // here.
            WatchScreenGlowContent(
                shiftRef, detail, onBack, tour, headerOffset, tab, chapters, error, headerHeight, vistillaPlayer, player,
                context, pickImage, scope, api, renaming, channels, moving, editingLinks, cutting, insights, sharing,
                deleting, trimming, imageNote, moments, videoId, position, removingChapter, openVideo, focusCommentId,
                appLang, comments, transcript, summary,
            )()
        }
    }

    // The owner actions' dialogs, drawn above the screen and any tour.
    val video = detail.value?.video ?: return
    // Until the detail has loaded, the early return above skips every dialog below, even when its
    // flag is set.
    if (renaming.value) {
        NameDialog(
            title = "Rename",
            label = "Title",
            initial = video.title,
            onDismiss = { renaming.value = false },
            onConfirm = onTitleChanged(scope, api, videoId, detail, renaming),
        )
    }
    // The dialog's only button is Cancel; picking a channel happens inside WatchScreenBody, which
    // receives the moving flag and the detail state.
    if (moving.value) {
        AlertDialog(
            onDismissRequest = { moving.value = false },
            title = { Text("Move to a channel") },
            text = { WatchScreenBody(channels, scope, api, videoId, detail, moving)() },
            confirmButton = { TextButton(onClick = { moving.value = false }) { Text("Cancel") } },
        )
    }
    // The dialog starts from the video's current links, and its saved list goes through
    // onLinksChanged.
    if (editingLinks.value) {
        LinkButtonsDialog(video.links, { editingLinks.value = false }, onLinksChanged(scope, api, videoId, detail, editingLinks, context))
    }
    // The dialog reads the player's position only when asked and seeks the player to each end as
    // it moves, so the picture shows the chosen cut point.
    if (cutting.value) {
        CutDialog(
            video.durationMs, { player.currentPosition }, { player.seekTo(it) }, { cutting.value = false },
            onRangePicked(scope, api, videoId, player, cutting, trimming, detail, comments, moments, appLang, transcript, summary, chapters, context),
        )
    }
    // Each sheet closes by clearing its own flag through the trailing lambda.
    if (insights.value) InsightsSheet(videoId) { insights.value = false }
    if (sharing.value) ShareSheet(videoId, video.title) { sharing.value = false }
    // Dismiss and Cancel only clear the flag; the confirm button's delete runs on the screen scope
    // and gets onDeleted and the flag.
    if (deleting.value) {
        AlertDialog(
            onDismissRequest = { deleting.value = false },
            title = { Text("Delete this recording?") },
            text = { Text("It is gone for everyone, with its comments.") },
            confirmButton = {
                TextButton(onClick = { scope.launch { deleteVideoThenNotify(api, videoId, deleting, onDeleted, context) } }) {
                    Text("Delete", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = { deleting.value = false }) { Text("Cancel") } },
        )
    }
    // Shown while a chapter is held, with the chapter's title as the dialog text.
    removingChapter.value?.let { chapter ->
        AlertDialog(
            onDismissRequest = { removingChapter.value = null },
            title = { Text("Remove this chapter?") },
            text = { Text(chapter.title) },
            confirmButton = { RemoveChapterButton(scope, api, chapter, context, videoId, appLang, chapters, removingChapter)() },
            dismissButton = { TextButton(onClick = { removingChapter.value = null }) { Text("Cancel") } },
        )
    }
}

/** Tells the server how far this viewing got, and whether it played to the end; a failed report is dropped. */
private fun reportView(scope: CoroutineScope, api: Api, videoId: String, session: String, player: ExoPlayer, watched: MutableLongState) {
    // Both values are read now, before launching, so the report carries the state at the call even
    // if the coroutine runs later, as with the leave report.
    val ms = watched.longValue
    // True only when the player is in STATE_ENDED at this moment; a viewing that reached the end
    // and was replayed reports false.
    val completed = player.playbackState == Player.STATE_ENDED
    scope.launch { runCatching { api.reportView(videoId, session, ms, completed) } }
}

/**
 * Reading .value of a Compose state during composition subscribes the caller, so composables using
 * these readers recompose when the flag changes.
 */
internal fun isLandscape(state: MutableState<Boolean>): Boolean = state.value

/**
 * Cases: on=true sets full, clears the hold, follows the sensor and hides the bars. on=false while
 * sideways sets the hold and locks portrait, unless unlockRotation leaves rotation to the system.
 * on=false in portrait clears the hold.
 */
internal fun setFull(activity: Activity?, full: MutableState<Boolean>, landscape: MutableState<Boolean>, on: Boolean, unlockRotation: Boolean = false) {
    // The full flag is set before the activity check, so without an activity the layout still
    // switches but orientation and bars stay as they are.
    setToggle(full, on)
    val act = activity ?: return
    val rotates = act.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && !unlockRotation
    // The hold is set only when leaving full screen while the activity is sideways and rotation is
    // not unlocked.
    setToggle(landscape, !on && rotates)
    // Full screen follows the sensor; coming back inline from landscape holds portrait, otherwise
    // the system decides.
    act.requestedOrientation = when {
        on -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        !isLandscape(landscape) -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
    // In full screen the system bars are hidden and can be swiped in briefly; leaving full screen
    // shows them again.
    val controller = WindowCompat.getInsetsController(act.window, act.window.decorView)
    if (on) {
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    } else controller.show(WindowInsetsCompat.Type.systemBars())
}

internal fun readToggle(state: MutableState<Boolean>): Boolean = state.value

internal fun setToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** While the inline landscape flag is set, listen to the orientation sensor; the listener is
 *  turned off again when the effect is disposed. */
internal fun DisposableEffectScope.createSensorEffect(
    activity: Activity?,
    landscape: MutableState<Boolean>,
    context: Context,
): DisposableEffectResult {
    // The sensor runs only while the hold is set and an activity exists; disposing the effect
    // disables it.
    return if (isLandscape(landscape) && activity != null) {
        val sensor = orientationSensor(context, activity, landscape).apply { enable() }
        onDispose { sensor.disable() }
    } else {
        // DisposableEffect needs a result in every case, so the other branch returns an empty
        // onDispose.
        onDispose { }
    }
}

/** Start the guided tour of the watch screen. */
internal fun startTour(
    tour: TourState,
    detailState: MutableState<VideoDetail?>,
    headerOffset: MutableFloatState,
    tab: MutableState<Int>,
    chapters: MutableState<List<Chapter>>,
) {
    // Owner is false when no detail has loaded or canEdit is anything but true, which drops the
    // owner step and shortens the chapters text.
    val owner = VideoDetailState(detailState)?.canEdit == true

    /* Reset both to their start before the tour runs. */
    setFraction(headerOffset, 0f)
    // The tour starts from the first tab with the header offset at zero, so the highlighted parts
    // match their starting state.
    SetSelectedIndex(tab, 0)

    /* Steps for parts that are not there are null and left out of the list. */
    tour.start(
        listOfNotNull(
            TourStep(
                "The picture",
                "Tap to play or pause, double-tap the right or left side to jump 5 seconds, pinch to zoom. Turn the phone sideways for full screen.",
                Icons.Rounded.PlayCircle,
                "picture",
            ),
            TourStep(
                "The bar",
                "Drag along the line to move through the video; the red pins are comments. The buttons set captions, speed, sound and full screen.",
                Icons.Rounded.Tune,
                "bar",
            ),
            if (owner) TourStep(
                "Your buttons",
                "Rename the recording, move it to another channel, add link buttons for viewers, see who watched in Insights, share it, or delete it.",
                Icons.Rounded.Edit,
                "owner",
            ) else null,
            VideoDetailState(detailState)?.let { detail ->
                val links = detail.video?.links
                // The links step is left out when there is no detail, no links list, or an empty
                // one.
                if (links.isNullOrEmpty()) null else TourStep(
                    "Link buttons",
                    "Websites the owner added for viewers, each with its logo. Tap one to open it; they also show when the video ends.",
                    Icons.Rounded.Link,
                    "links",
                )
            },
            TourStep(
                "React",
                "Pick one emoji for this video; each shows how many people picked it. The same one again takes yours back.",
                Icons.Rounded.EmojiEmotions,
                "react",
            ),
            if (ChaptersState(chapters).isEmpty()) null else TourStep(
                "Chapters",
                if (owner) "Tap a chapter to play from its start. Hold one to remove it." else "Tap a chapter to play from its start.",
                Icons.Rounded.Bookmarks,
                "chapters",
            ),
            TourStep(
                "Comments, transcript, summary",
                "Read the comments and their video replies, follow what was said line by line, or read the AI summary with its map of topics. Tap a comment, a line or a topic to play from there; Unpin takes a comment off its moment.",
                Icons.Rounded.Forum,
                "tabs",
            ),
            TourStep(
                "Comment at a moment",
                "Opens the box to write in. A comment is about the whole video; tap Pin on the box to pin it to the second you are watching.",
                Icons.Rounded.AddComment,
                "comment",
            ),
            tourAgainStep,
        ),
    )
}

/**
 * Returns the callback LinkButtonsDialog calls with the edited list; the save action is built and
 * invoked inside a coroutine on the screen scope.
 */
private fun onLinksChanged(
    scope: CoroutineScope,
    api: Api,
    videoId: String,
    detail: MutableState<VideoDetail?>,
    editingLinks: MutableState<Boolean>,
    context: Context,
): (List<Cta>) -> Unit = { links ->
    scope.launch {
        SaveLinksAction(api, videoId, links, detail, editingLinks, context)()
    }
}

/**
 * Returns the callback CutDialog calls with the kept start and end in ms; it hands runCutAndReload
 * the dialog flags and every content state the screen loads.
 */
private fun onRangePicked(
    scope: CoroutineScope,
    api: Api,
    videoId: String,
    player: ExoPlayer,
    cutting: MutableState<Boolean>,
    trimming: MutableState<Boolean>,
    detailState: MutableState<VideoDetail?>,
    commentsState: MutableState<CommentList?>,
    momentsState: MutableState<MomentList?>,
    appLang: State<String>,
    transcriptState: MutableState<Transcript?>,
    summaryState: MutableState<Summary?>,
    chaptersState: MutableState<List<Chapter>>,
    context: Context,
): (Long, Long) -> Unit = { start, end ->
    scope.launch {
        runCutAndReload(
            api,
            videoId,
            start,
            end,
            player,
            cutting,
            trimming,
            detailState,
            commentsState,
            momentsState,
            appLang,
            transcriptState,
            summaryState,
            chaptersState,
            context,
        )
    }
}

/**
 * Returns the rename callback; the new title is saved on the screen scope with the detail and
 * renaming states.
 */
private fun onTitleChanged(
    scope: CoroutineScope,
    api: Api,
    videoId: String,
    detailState: MutableState<VideoDetail?>,
    renamingState: MutableState<Boolean>,
): (String) -> Unit = { title ->
    scope.launch {
        saveVideoEdit(api, videoId, title, detailState, renamingState)
    }
}

/**
 * A reaction emoji chip: the emoji swells while pressed, runs an emoji-specific animation
 * when tapped, and the chip shows the count (bold when you picked it), bordered when picked.
 */
@Composable
internal fun ReactionButton(
    emoji: String,
    picked: Boolean,
    count: Int,
    onClick: () -> Unit,
) {
    // The swell follows the press through a bouncy spring with damping 0.45, so it overshoots past
    // 1.3 on press and past 1 on release.
    val scope = rememberCoroutineScope()
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val pressScale by animateFloatAsState(
        if (pressed) 1.3f else 1f,
        animationSpec = spring(dampingRatio = 0.45f, stiffness = 500f),
        label = "swell",
    )
    // Per-emoji animation state, combined in the emoji's graphics layer.
    val pop = remember { Animatable(1f) }
    val lift = remember { Animatable(0f) }
    val tilt = remember { Animatable(0f) }
    val squash = remember { Animatable(1f) }
    // A lower damping than the press spring, so tap animations overshoot further before settling.
    val spring = spring<Float>(dampingRatio = 0.35f, stiffness = 320f)
    // indication is null, so there is no ripple; the shared interaction source drives the press
    // swell instead.
    Surface(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .clickable(interactionSource = interaction, indication = null, onClick = {
                scope.launch {
                    // The animation is launched and onClick runs right away without waiting for
                    // it. Four escaped emoji have branches, and any other emoji gets only the
                    // press swell. Within a branch, each animateTo suspends until it settles, so
                    // its steps run one after another.
                    when (emoji) {
                        "\uD83D\uDC4F" -> { pop.animateTo(1.6f, spring); pop.animateTo(1f, spring) }
                        "\uD83D\uDE80" -> { lift.animateTo(-22f, spring); lift.animateTo(0f, spring); lift.snapTo(0f) }
                        "\uD83D\uDD25" -> coroutineScope {
                            // coroutineScope waits for both children, so squash and tilt move
                            // together and the branch ends when both are done.
                            launch { squash.animateTo(1.32f, spring) }
                            launch { tilt.animateTo(7f, spring); tilt.animateTo(-7f, spring); tilt.animateTo(0f, spring) }
                        }
                        "\uD83C\uDF83" -> tilt.animateTo(360f, tween(600))
                    }
                }
                onClick()
            }),
        shape = RoundedCornerShape(50),
        color = if (picked) MaterialTheme.colorScheme.primaryContainer else
            MaterialTheme.colorScheme.surfaceContainerLowest.copy(alpha = 0.85f),
        border = if (picked) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                emoji,
                fontSize = 18.sp,
                modifier = Modifier.graphicsLayer {
                    // The animated values are read inside the graphicsLayer block, so each frame
                    // updates the layer without recomposing the Text. At the peaks, press and pop
                    // multiply: 1.3 × 1.6 = 2.08.
                    val base = pressScale * pop.value
                    // For the second branch here, scaleX is 2 − squash: at squash 1.32 the emoji
                    // is 0.68 wide and 1.32 tall.
                    scaleX = base * when (emoji) {
                        "\uD83D\uDC4F" -> squash.value            // clap: squeeze X
                        "\uD83D\uDD25" -> 2f - squash.value       // fire: stretch X as it squeezes Y
                        else -> 1f
                    }
                    scaleY = base * if (emoji == "\uD83D\uDD25") squash.value else 1f
                    translationY = lift.value * density            // lift in dp, converted to px
                    rotationZ = tilt.value
                    transformOrigin = TransformOrigin(0.5f, 0.8f)  // scale and turn toward the base
                },
            )
            // The count is hidden at zero, and its leading space separates it from the emoji.
            if (count > 0) {
                Text(
                    " $count",
                    style = MaterialTheme.typography.labelMedium,
                    color = if (picked) MaterialTheme.colorScheme.onPrimaryContainer else Color.Unspecified,
                    fontWeight = if (picked) FontWeight.Bold else null,
                )
            }
        }
    }
}

// Reaction-button animation routine. It starts three coroutines: two that bounce
// the burst and lift animations, and one that plays the emoji-specific motion
// on the turn and squeeze animations.
private fun playReactionButton(
    scope: CoroutineScope,
    burst: Animatable<Float, AnimationVector1D>,
    bouncy: SpringSpec<Float>,
    lift: Animatable<Float, AnimationVector1D>,
    emoji: String,
    turn: Animatable<Float, AnimationVector1D>,
    squeeze: Animatable<Float, AnimationVector1D>,
) {
    // Scale pop: shoot out then settle.
    scope.launch {
        // Burst runs a 140 ms tween out to 1.75 and then springs back to 1 through the bouncy
        // spec.
        burst.animateTo(1.75f, tween(140))
        burst.animateTo(1f, bouncy)
    }

    // Vertical lift.
    scope.launch {
        // Lift rises 10 units in the same 140 ms, so it peaks together with the burst before
        // springing back.
        lift.animateTo(-10f, tween(140))
        lift.animateTo(0f, bouncy)
    }

    // Per-emoji quirk; any other emoji gets a small wiggle.
    scope.launch {
        // The per-emoji routine runs twice in a row while burst and lift run alongside. For "👍",
        // one pass is 110 + 110 + 90 = 310 ms, so 620 ms in all.
        repeat(2) {
            when (emoji) {
                "👍" -> {
                    turn.animateTo(-18f, tween(110))
                    turn.animateTo(8f, tween(110))
                    turn.animateTo(0f, tween(90))
                }
                "🔥" -> {
                    squeeze.animateTo(1.12f, tween(110))
                    squeeze.animateTo(0.95f, tween(110))
                    squeeze.animateTo(1f, tween(80))
                }
                "👏" -> {
                    squeeze.animateTo(0.8f, tween(90))
                    squeeze.animateTo(1f, tween(90))
                }
                "😂" -> {
                    turn.animateTo(-10f, tween(80))
                    turn.animateTo(10f, tween(110))
                    turn.animateTo(0f, tween(80))
                }
                else -> {
                    turn.animateTo(-6f, tween(90))
                    turn.animateTo(6f, tween(90))
                    turn.animateTo(0f, tween(90))
                }
            }
        }
    }
}

/** True if the error, or any of its causes, is an HTTP 429 response. */
internal fun isRateLimited(error: PlaybackException): Boolean {
    // Walks the chain from the error itself through each cause; other response codes and other
    // exception types keep walking until the chain ends.
    var cause: Throwable? = error
    while (cause != null) {
        if (cause is HttpDataSource.InvalidResponseCodeException && cause.responseCode == 429) {
            return true
        }
        cause = cause.cause
    }
    return false
}

/** Epoch millis of the next midnight in UTC. */
internal fun nextUtcMidnight(): Long {
    // Unix time counts each day as exactly this many ms, so now % day is the time since the last
    // UTC midnight.
    val day = 86_400_000L
    val now = System.currentTimeMillis()
    // Example: now = 129_600_000 (36 h) gives 129_600_000 − 43_200_000 + 86_400_000 = 172_800_000.
    // At exactly midnight, the result is now plus a full day.
    return now - (now % day) + day
}

/**
 * A filled tonal icon button with a one-line label under it; [isError] switches both to the
 * error colours. Tapping the button runs [onClick].
 */
@Composable
internal fun OwnerAction(icon: ImageVector, label: String, isError: Boolean = false, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The error colours replace only the container and content colours; the other values keep
        // the filled tonal defaults.
        val colors = if (isError) {
            IconButtonDefaults.filledTonalIconButtonColors(
                containerColor = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
            )
        } else {
            IconButtonDefaults.filledTonalIconButtonColors()
        }
        FilledTonalIconButton(onClick = onClick, colors = colors) {
            // The label doubles as the icon's content description, so screen readers announce the
            // same words.
            Icon(imageVector = icon, contentDescription = label)
        }
        Text(
            text = label,
            color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** Rounded translucent surface background with a faint primary-coloured border. */
@Composable
internal fun Modifier.glassPill(): Modifier {
    val scheme = MaterialTheme.colorScheme
    // Clip comes before background so the fill takes the rounded shape, and the border is drawn
    // with the same shape on top.
    return this
        .clip(RoundedCornerShape(50))
        .background(scheme.surface.copy(alpha = 0.60f))
        .border(1.dp, scheme.primary.copy(alpha = 0.22f), RoundedCornerShape(50))
}

/**
 * Places the start and end labels horizontally at [startFrac] and [endFrac] of the width, each
 * centred on its position and kept inside the bounds, then pushed apart around their midpoint
 * when they would overlap.
 */
@Composable
internal fun CutTimes(startFrac: Float, endFrac: Float, startLabel: String, endLabel: String) {
    // Both labels are measured with minWidth 0, so fillMaxWidth's constraints do not stretch them
    // past their natural width.
    Layout(
        content = { Text(startLabel); Text(endLabel) },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp),
    ) { measurables, constraints ->
        val placeables = measurables.map { it.measure(constraints.copy(minWidth = 0)) }
        val start = placeables[0]
        val end = placeables[1]

        val w = constraints.maxWidth
        // Thumb positions in px. Example: w = 300, startFrac 0.5 and endFrac 0.52 give 150 and
        // 156.
        val thumbStart = (startFrac * w).roundToInt()
        val thumbEnd = (endFrac * w).roundToInt()

        // Each label is centred on its thumb and clamped into the row; coerceAtLeast(0) keeps the
        // range valid when a label is wider than the row.
        var startX = (thumbStart - start.width / 2).coerceIn(0, (w - start.width).coerceAtLeast(0))
        var endX = (thumbEnd - end.width / 2).coerceIn(0, (w - end.width).coerceAtLeast(0))

        val gap = 4
        // Example with 40 px labels: startX 130 and endX 136 collide, since 130 + 40 + 4 > 136.
        // mid is 153, so startX becomes 111 and endX 155, leaving a 4 px gap.
        if (startX + start.width + gap > endX) {
            // The bounds keep startX at or above 0 and the end label inside w; the upper bound is
            // raised to the lower one when the row is too narrow for both.
            val mid = ((thumbStart + thumbEnd) / 2).coerceIn(start.width + gap / 2, (w - end.width - gap / 2).coerceAtLeast(start.width + gap / 2))
            startX = mid - gap / 2 - start.width
            endX = mid + gap / 2
        }

        // The row is as tall as the taller label, and both sit on its top edge.
        layout(w, max(start.height, end.height)) {
            start.place(startX, 0)
            end.place(endX, 0)
        }
    }
}

/* ── Cut ruler ────────────────────────────────────────────────────────── */

/** Elapsed-time row: height equals a row of labels, the sparse labels
 *  pinned to their times. */
@Composable
internal fun CutRuler(durationMs: Float) {
    val sec = durationMs / 1000f
    // Candidate steps between labels, in seconds.
    val niceIntervals = listOf(1, 2, 5, 10, 15, 30, 60, 120, 300, 600, 900, 1800, 3600, 7200)
    // Smallest interval giving at most four steps over the length; labels center on
    // their mark and are clamped inside the row.
    val interval = niceIntervals.firstOrNull { sec / it <= 4f } ?: 7200
    // Example: 95 s picks 30, the first step giving at most four steps. Marks 0, 30 and 60 are
    // added; 90 is skipped, being within 0.6 × 30 = 18 s of the end. Then 95 is added. Lengths
    // over 28_800 s fall back to 7200.
    val marks = buildList {
        var t = 0f
        while (t < sec - interval * 0.6f) { add(t); t += interval }
        add(sec)            // anchor the end time on the far edge
    }
    Layout(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp),
        content = {
            marks.forEach { t ->
                Text(
                    timecode((t * 1000).toLong()),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        measurePolicy = remember(marks, sec) {
            // Remembered on marks and sec, so the measure policy is rebuilt only when the duration
            // changes.
            MeasurePolicy { measurables, constraints ->
                val placeables = measurables.map { it.measure(constraints.copy(minWidth = 0)) }
                val width = constraints.maxWidth
                val height = placeables.maxOfOrNull { it.height } ?: 0
                layout(width, height) {
                    placeables.forEachIndexed { i, placeable ->
                        val target = ((marks[i] / sec) * width).roundToInt() - placeable.width / 2
                        // The last mark sits at the full width, so its target is width minus half
                        // the label, clamped to end flush at the right edge.
                        val x = target.coerceIn(0, (width - placeable.width).coerceAtLeast(0))
                        placeable.place(x, 0)
                    }
                }
            }
        },
    )
}

/** Lets the user keep a part of the video between a start and an end time and cut away the rest. */
@Composable
internal fun CutDialog(
    durationMs: Long,
    positionMs: () -> Long,
    show: (Long) -> Unit,
    onDismiss: () -> Unit,
    onCut: (Long, Long) -> Unit,
) {
    // The length is at least 1 ms, so the slider's divisions by total never divide by zero.
    val total: Float = durationMs.coerceAtLeast(1L).toFloat()
    // Remembered without a key, so the selection survives recomposition; it starts as the whole
    // video.
    val range = remember { mutableStateOf(0f..total) }
    val busy = remember { mutableStateOf(false) }
    // Only a cut of more than a quarter second at either end counts as a change.
    val changed = range.value.start > 250f || range.value.endInclusive < total - 250f
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = remember(onCut) {
                    {
                        // busy is set before onCut and not reset here, so the confirm button is
                        // disabled and a second tap cannot send the cut again.
                        busy.value = true
                        // The ends are truncated to whole ms, e.g. 12_000.0 gives 12_000.
                        onCut(range.value.start.toLong(), range.value.endInclusive.toLong())
                    }
                },
                enabled = changed && !busy.value,
            ) {
                CutConfirmLabel(changed, busy)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        },
        title = { Text("Cut video") },
        text = {
            val step = 1000f
            Column {
                // The kept length is end minus start, e.g. 10_000..40_000 gives 30 s.
                val kept = timecode((range.value.endInclusive - range.value.start).toLong())
                Text(
                    if (changed) {
                        "Keeping " + timecode(range.value.start.toLong()) + " to " +
                            timecode(range.value.endInclusive.toLong()) + " (" + kept + ")"
                    } else {
                        "Drag either end to cut the start or the end. Keeping all " + kept + "."
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Forcing left-to-right keeps the drawn selection offsets and the slider values
                // running from the left edge in right-to-left locales too.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    CutSlider(total, show, range, step)
                }
                // Each end stays at least a step away from the other.
                val setStart: (Float) -> Unit = remember(show) {
                    { v ->
                        val c = v.coerceIn(0f, range.value.endInclusive - step)
                        // Example: with the end at 30_000, a typed 45_000 becomes 29_000; the
                        // range becomes 29_000..30_000 and the player seeks there.
                        range.value = c..range.value.endInclusive
                        show(c.toLong())
                    }
                }
                // Rebuilt only when total or show changes; each call reads the range from its
                // state, so it sees the current start.
                val setEnd: (Float) -> Unit = remember(total, show) {
                    { v ->
                        val c = v.coerceIn(range.value.start + step, total)
                        // Example: with the start at 10_000, a value of 5_000 becomes 11_000, one
                        // step after the start.
                        range.value = range.value.start..c
                        show(c.toLong())
                    }
                }
                Spacer(Modifier.height(6.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A length of at least 3.6E6 ms, one hour, switches both fields to h:mm:ss.
                    CutTimeField("Start", range.value.start, total >= 3.6E6f, setStart, Modifier.width(104.dp))
                    // Use current reads the player's position at the tap and goes through
                    // setStart, so the same clamping and seek apply.
                    OutlinedButton(onClick = remember(setStart, positionMs) { { setStart(positionMs().toFloat()) } }) {
                        Text("Use current")
                    }
                }
                Spacer(Modifier.height(6.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    CutTimeField("End", range.value.endInclusive, total >= 3.6E6f, setEnd, Modifier.width(104.dp))
                    OutlinedButton(onClick = remember(setEnd, positionMs) { { setEnd(positionMs().toFloat()) } }) {
                        Text("Use current")
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    "The parts outside what you keep are deleted for good. Comments on them stay, without their moment.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        shape = RoundedCornerShape(28.dp),
    )
}

/**
 * The confirm content: a small spinner while busy, otherwise the cut icon and a label that depends
 * on whether anything changed.
 */
@Composable
private fun CutConfirmLabel(changed: Boolean, busy: MutableState<Boolean>) {
    if (busy.value) {
        CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
    } else {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Icon(Icons.Default.ContentCut, contentDescription = null, modifier = Modifier.size(16.dp))
            Text(if (changed) "Cut" else "Cut to keep")
        }
    }
}

/** A two-thumb range slider over 0..total whose ends stay at least a step apart. */
@Composable
private fun CutSlider(total: Float, show: (Long) -> Unit, range: MutableState<ClosedFloatingPointRange<Float>>, step: Float) {
    val track = 5.dp
    // Move whichever thumb is nearer a position on the track, snapped to the step.
    fun nudge(f: Float) {
        // Snaps to whole seconds: 12_345 becomes 12_000, and 12_600 becomes 13_000.
        val v = (f / step).roundToInt() * step
        // The nearer end moves, and a tie goes to the start. Example: with the range at
        // 10_000..20_000, 15_000 moves the start, clamped at 19_000.
        if ((v - range.value.start).absoluteValue <= (range.value.endInclusive - v).absoluteValue) {
            val c = v.coerceIn(0f, range.value.endInclusive - step)
            range.value = c..range.value.endInclusive; show(c.toLong())
        } else {
            val c = v.coerceIn(range.value.start + step, total)
            range.value = range.value.start..c; show(c.toLong())
        }
    }
    // BoxWithConstraints provides maxWidth in dp, which x() scales by each value's share of the
    // length.
    BoxWithConstraints(Modifier.fillMaxWidth().height(28.dp)) {
        val w = maxWidth
        // Example: with total 60_000 and a 300 dp width, 15_000 maps to 75 dp.
        fun x(v: Float) = w * (v / total)
        // The inactive track away from the selection, and the primary range between the thumbs.
        Box(Modifier.align(Alignment.CenterStart).fillMaxWidth().height(track).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceContainerHighest))
        // The primary bar is offset by the start and is as wide as end minus start, drawn over the
        // full-width inactive track.
        Box(Modifier.align(Alignment.CenterStart).offset(x = x(range.value.start)).width(x(range.value.endInclusive - range.value.start)).height(track).clip(CircleShape).background(MaterialTheme.colorScheme.primary))
        // Two transparent sliders take the drags; each moves whichever end is nearer.
        Slider(
            value = range.value.endInclusive,
            onValueChange = { nudge(it) },
            valueRange = 0f..total,
            modifier = Modifier.fillMaxWidth().height(28.dp),
            colors = SliderDefaults.colors(
                thumbColor = Color.Transparent,
                activeTrackColor = Color.Transparent,
                inactiveTrackColor = Color.Transparent
            ),
            interactionSource = remember { MutableInteractionSource() },
            thumb = {
                Box(Modifier.size(20.dp).shadow(2.dp, CircleShape).background(MaterialTheme.colorScheme.primary, CircleShape))
            }
        )

        // Both sliders feed the same nudge, so the value a slider reports only decides which end
        // is nearer; each slider's own value sets where its thumb is drawn.
        Slider(
            value = range.value.start,
            onValueChange = { nudge(it) },
            valueRange = 0f..total,
            modifier = Modifier.fillMaxWidth().height(28.dp),
            colors = SliderDefaults.colors(
                thumbColor = Color.Transparent,
                activeTrackColor = Color.Transparent,
                inactiveTrackColor = Color.Transparent
            ),
            thumb = {
                Box(Modifier.size(20.dp).shadow(2.dp, CircleShape).background(MaterialTheme.colorScheme.primary, CircleShape))
            }
        )
    }
}

/**
 * Plain readers and writers for the screen's states; assigning .value schedules recomposition of
 * any composable that read it.
 */
fun readCutRange(state: MutableState<ClosedFloatingPointRange<Float>>): ClosedFloatingPointRange<Float> = state.value

fun readCutFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeCutFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Passing null clears the detail, and WatchScreen's dialogs then return early.
 */
fun setVideoDetail(state: MutableState<VideoDetail?>, detail: VideoDetail?) {
    state.value = detail
}

private fun setCaption(state: MutableState<String>, s: String) {
    state.value = s
}

fun setSubtitle(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setComments(state: MutableState<CommentList?>, list: CommentList?) {
    state.value = list
}

fun setMoments(state: MutableState<MomentList?>, list: MomentList) {
    state.value = list
}

fun setChapters(state: MutableState<List<Chapter>>, list: List<Chapter>) {
    state.value = list
}

private fun setTranscript(
    state: MutableState<Transcript?>,
    transcript: Transcript?,
) {
    state.value = transcript
}

private fun setSummary(state: MutableState<Summary?>, summary: Summary?) {
    state.value = summary
}

private fun setPositionMs(state: MutableLongState, value: Long) {
    state.longValue = value
}

fun setNote(state: MutableState<String>, s: String) {
    state.value = s
}

/** The "videos are resting" notice the picture shows; null takes it away. */
fun setResting(state: MutableState<String?>, s: String?) {
    state.value = s
}

fun setIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * startTour uses this to put the header offset back to zero.
 */
fun setFraction(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

fun setTeams(state: MutableState<List<Team>>, list: List<Team>) {
    state.value = list
}

fun setChapter(state: MutableState<Chapter?>, chapter: Chapter) {
    state.value = chapter
}

fun readNoteText(state: State<String>): String = state.value

private fun readLiked(state: State<Boolean>): Boolean = state.value

private fun readReactionScale(state: State<Float>): Float = state.value

private fun setFieldValue(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}

fun setCutRange(
    state: MutableState<ClosedFloatingPointRange<Float>>,
    range: ClosedFloatingPointRange<Float>,
) {
    state.value = range
}

// State readers and writers for the watch screen, and the loaders that fill comments,
// transcript, summary and chapters from the API.

internal val LatestComments: (MutableState<CommentList?>) -> CommentList? = { comments ->
    comments.value
}

// Each request is tried in the app's language first and retried once without it.
internal val LoadAi: suspend (Api, String, State<String>, MutableState<Transcript?>, MutableState<Summary?>, MutableState<List<Chapter>>) -> Unit = { api, videoId, appLang, transcript, summary, chapters ->
    setTranscript(transcript, runCatching {
        // The three loads run one after another, so summary and chapters wait until the transcript
        // request finishes or fails. currentLang is read again for each request, so the requests
        // may use different languages if it changes in between.
        api.transcript(videoId, currentLang(appLang))
    }.recoverCatching {
        // recoverCatching runs the request without a language only after the first one failed; if
        // both fail, the transcript becomes null.
        api.transcript(videoId)
    }.getOrNull())
    setSummary(summary, runCatching {
        // Same two tries for the summary, which also becomes null when both fail.
        api.summary(videoId, currentLang(appLang))
    }.recoverCatching {
        api.summary(videoId)
    }.getOrNull())
    setChapters(chapters, (
        runCatching {
            api.chapters(videoId, currentLang(appLang))
        }.recoverCatching {
            // Unlike transcript and summary, chapters fall back to the list already held when both
            // requests fail.
            api.chapters(videoId)
        }.getOrNull() ?: ChaptersState(chapters)
    ))
}

// Keeps the current comments when the request fails.
internal val LoadComments: suspend (Api, String, MutableState<CommentList?>) -> Unit = { api, videoId, comments ->
    setComments(comments, runCatching {
        // A failed request falls back to the list already held, so a failed refresh keeps the
        // comments on screen.
        api.comments(videoId)
    }.getOrNull() ?: LatestComments(comments))
}

/**
 * Reads the language at call time, so each request in LoadAi gets the value current at that
 * moment.
 */
internal val currentLang: (State<String>) -> String = { text ->
    text.value
}

private val SearchText: (MutableState<String>) -> String = { text ->
    text.value
}

internal val UploadStatus: (MutableState<String>) -> String = { text ->
    text.value
}

private val SelectedChapter: (MutableState<Chapter>) -> Chapter = { chapter ->
    chapter.value
}

internal val SelectedIndex: (MutableState<Int>) -> Int = { index ->
    index.value
}

/**
 * startTour uses this to return to tab 0 before the tour runs.
 */
internal val SetSelectedIndex: (MutableState<Int>, Int) -> Unit = { index, value ->
    index.value = value
}

internal val PositionMs: (MutableLongState) -> Long = { position ->
    position.longValue
}

internal val TabIndex: (MutableIntState) -> Int = { tab ->
    tab.intValue
}

internal val ScrollFraction: (MutableFloatState) -> Float = { scroll ->
    scroll.floatValue
}

internal val Showing: (MutableState<Boolean>) -> Boolean = { visible ->
    visible.value
}

private val SetShowing: (MutableState<Boolean>, Boolean) -> Unit = { visible, value ->
    visible.value = value
}

private val Loading: (MutableState<Boolean>) -> Boolean = { loading ->
    loading.value
}

internal val SetLoading: (MutableState<Boolean>, Boolean) -> Unit = { loading, value ->
    loading.value = value
}

private val Muted: (MutableState<Boolean>) -> Boolean = { muted ->
    muted.value
}

internal val SetMuted: (MutableState<Boolean>, Boolean) -> Unit = { muted, value ->
    muted.value = value
}

private val Expanded: (MutableState<Boolean>) -> Boolean = { expanded ->
    expanded.value
}

internal val SetExpanded: (MutableState<Boolean>, Boolean) -> Unit = { expanded, value ->
    expanded.value = value
}

private val Subscribed: (MutableState<Boolean>) -> Boolean = { subscribed ->
    subscribed.value
}

internal val SetSubscribed: (MutableState<Boolean>, Boolean) -> Unit = { subscribed, value ->
    subscribed.value = value
}

private val ShowComments: (MutableState<Boolean>) -> Boolean = { visible ->
    visible.value
}

internal val SetShowComments: (MutableState<Boolean>, Boolean) -> Unit = { visible, value ->
    visible.value = value
}

internal val TeamsState: (MutableState<List<Team>>) -> List<Team> = { state ->
    state.value
}

private val ShowTeams: (MutableState<Boolean>) -> Boolean = { visible ->
    visible.value
}

internal val SetShowTeams: (MutableState<Boolean>, Boolean) -> Unit = { visible, value ->
    visible.value = value
}

private val ShowChapters: (MutableState<Boolean>) -> Boolean = { visible ->
    visible.value
}

internal val SetShowChapters: (MutableState<Boolean>, Boolean) -> Unit = { visible, value ->
    visible.value = value
}

internal val ShowTranscript: (MutableState<Boolean>) -> Boolean = { visible ->
    visible.value
}

internal val SetShowTranscript: (MutableState<Boolean>, Boolean) -> Unit = { visible, value ->
    visible.value = value
}

internal val SetShowSummary: (MutableState<Boolean>, Boolean) -> Unit = { visible, value ->
    visible.value = value
}

/**
 * Runs the thumbnail save on the given scope with the detail and note states.
 */
private val OnPickImage: (CoroutineScope, Api, String, Context, MutableState<VideoDetail?>, MutableState<String?>, Uri?) -> Unit = { scope, api, id, context, detail, note, uri ->
    if (uri != null) {
        // A null uri launches nothing and leaves both the detail and the note untouched.
        scope.launch { saveThumbnail(api, id, context, uri, detail, note) }
    }
}

internal val MomentsState: (MutableState<MomentList>) -> MomentList = { state ->
    state.value
}

internal val ChaptersState: (MutableState<List<Chapter>>) -> List<Chapter> = { state ->
    state.value
}

internal val TranscriptState: (MutableState<Transcript?>) -> Transcript? = { state ->
    state.value
}

internal val SummaryState: (MutableState<Summary?>) -> Summary? = { state ->
    state.value
}

internal val VideoDetailState: (MutableState<VideoDetail?>) -> VideoDetail? = { state ->
    state.value
}

/**
 * Rounds to the nearest second: 225_400 gives "3:45", and with hours 3_827_000 gives "1:03:47".
 * Without hours, minutes are not wrapped, so 4_500_000 gives "75:00".
 */
private fun cutClock(ms: Float, withHours: Boolean): String {
    fun pad(n: Int) = n.toString().padStart(2, '0')

    // Negative times show as 0.
    val secs = (ms / 1000f).roundToInt().coerceAtLeast(0)
    return if (withHours) {
        val h = secs / 3600
        val m = (secs % 3600) / 60
        val s = secs % 60
        "$h:${pad(m)}:${pad(s)}"
    } else {
        "${secs / 60}:${pad(secs % 60)}"
    }
}

/**
 * Types a clock as digits and inserts the colons itself as you type: `345` becomes
 * `3:45`, `10347` becomes `1:03:47`. Leading zeros are dropped only while there are
 * more digits than fit.
 */
private fun cutMask(raw: String, withHours: Boolean): String {
    // Without hours, at most four digits fit (mm:ss); with hours, five (h:mm:ss).
    val max = if (withHours) 5 else 4
    var digits = raw.filter(Char::isDigit)
    // Leading zeros go only while there are too many digits: "012345" becomes "12345".
    while (digits.length > max && digits.startsWith("0")) digits = digits.drop(1)
    // take keeps the first digits, so digits typed past the limit are dropped: "12345" without
    // hours becomes "1234", shown as "12:34".
    digits = digits.take(max)
    return when {
        // Up to two digits stay bare, three or four get one colon, and five get two, e.g. "10347"
        // becomes "1:03:47".
        digits.length <= 2 -> digits
        digits.length <= 4 -> "${digits.dropLast(2)}:${digits.takeLast(2)}"
        else -> "${digits.dropLast(4)}:${digits.takeLast(4).take(2)}:${digits.takeLast(2)}"
    }
}

/**
 * Parses a clock back into ms, or returns null when the text does not match the mode's shape.
 */
private fun cutRead(text: String, withHours: Boolean): Long? {
    val trimmed = text.trim()
    val match = if (withHours) {
        Regex("""^(\d):(\d{2}):(\d{2})$""").matchEntire(trimmed)
    } else {
        // The empty first group makes both patterns yield three groups, so the destructuring below
        // fits both modes.
        Regex("""^()(\d{1,2}):(\d{2})$""").matchEntire(trimmed)
    } ?: return null
    val (h, m, s) = match.destructured
    // Minutes or seconds over 59 are rejected, e.g. "3:75" gives null.
    if (m.toInt() > 59 || s.toInt() > 59) return null
    // Example: "1:03:47" gives 3600 + 180 + 47 = 3827 s, returned as 3_827_000.
    val secs = (if (h.isEmpty()) "0" else h).toLong() * 3600 + m.toLong() * 60 + s.toLong()
    return secs * 1000
}

/**
 * Types a clock like `3:45` (hours: `1:03:47`). It commits when you leave the field, and
 * shows the shape it wants when it can't read what you typed.
 */
@Composable
private fun CutTimeField(
    label: String,
    valueMs: Float,
    withHours: Boolean,
    onValue: (Float) -> Unit,
    modifier: Modifier,
) {
    // The expected shape serves as both the placeholder and the error hint.
    val shape = if (withHours) "h:mm:ss" else "m:ss"
    // Remembered without a key; the effect below keeps it in step with valueMs while the field is
    // not focused.
    var text by remember { mutableStateOf(TextFieldValue(cutClock(valueMs, withHours))) }
    var editing by remember { mutableStateOf(false) }
    var invalid by remember { mutableStateOf(false) }

    // Follow external value changes while not focused
    LaunchedEffect(valueMs, editing) {
        // When not editing, the text is rebuilt from valueMs, so a clamped commit or a thumb drag
        // shows in the field; while focused, the typed text stays.
        if (!editing) text = TextFieldValue(cutClock(valueMs, withHours))
    }

    val focus = LocalFocusManager.current
    // Each keystroke passes through cutMask, moves the cursor to the end and clears the error;
    // Done clears focus, which commits through onFocusChanged.
    OutlinedTextField(
        value = text,
        onValueChange = {
            val next = cutMask(it.text, withHours)
            invalid = false
            text = TextFieldValue(next, TextRange(next.length))
        },
        modifier = modifier.onFocusChanged { f ->
            if (editing && !f.isFocused) {
                // A commit happens only on the change from focused to unfocused, not on every
                // focus event.
                val parsed = cutRead(text.text, withHours)
                // Example: a lone "7" does not parse, so the field turns red; text equal to the
                // current formatted value never counts as invalid.
                if (parsed != null) onValue(parsed.toFloat()) else invalid = text.text != cutClock(valueMs, withHours)
            }
            // Select the whole value on gaining focus
            if (!editing && f.isFocused) text = text.copy(selection = TextRange(0, text.text.length))
            // editing is updated last, so the checks above compare against the focus state before
            // this change.
            editing = f.isFocused
        },
        label = { Text(label) },
        placeholder = { Text(shape) },
        singleLine = true,
        isError = invalid,
        supportingText = if (invalid) {
            { Text("Type the time as $shape") }
        } else null,
        textStyle = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.NumberPassword,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
    )
}
