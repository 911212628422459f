package com.mimelio.vistilla.ui.watch

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddComment
import androidx.compose.material.icons.rounded.Bookmarks
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.EmojiEmotions
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.exoplayer.ExoPlayer
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Chapter
import com.mimelio.vistilla.data.Cta
import com.mimelio.vistilla.data.VideoDetail
import com.mimelio.vistilla.ui.components.TourState
import com.mimelio.vistilla.ui.components.TourStep
import com.mimelio.vistilla.ui.components.tourAgainStep
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun isLandscape(state: MutableState<Boolean>): Boolean = state.value

internal fun setFull(activity: Activity?, full: MutableState<Boolean>, landscape: MutableState<Boolean>, on: Boolean, unlockRotation: Boolean = false) {
    setFullFlag(full, on)
    // The full flag is updated even without an activity; only the orientation and system bar
    // changes are skipped.
    val act = activity ?: return
    // Inline landscape is kept only when leaving full screen while the device is already in
    // landscape; unlockRotation clears it so the system takes orientation back.
    val rotates = act.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && !unlockRotation
    setLandscape(landscape, !on && rotates)
    // Full screen follows the sensor; coming back inline from landscape holds portrait, otherwise
    // the system decides.
    act.requestedOrientation = when {
        on -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        !isLandscape(landscape) -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
    val controller = WindowCompat.getInsetsController(act.window, act.window.decorView)
    if (on) {
        // Bars swiped in while in full screen show for a moment and hide again instead of staying
        // up.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    } else controller.show(WindowInsetsCompat.Type.systemBars())
}

private fun readToggle(state: MutableState<Boolean>): Boolean = state.value

private fun setToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** While the inline landscape flag is set, listen to the orientation sensor; the listener is
 *  turned off again when the effect is disposed. */
private fun DisposableEffectScope.createSensorEffect(
    activity: Activity?,
    landscape: MutableState<Boolean>,
    context: Context,
): DisposableEffectResult {
    // An effect must always return a result, so without the landscape flag or an activity an empty
    // disposal is returned and no sensor is touched.
    return if (isLandscape(landscape) && activity != null) {
        // The sensor is enabled before the disposal is registered, so each enable is paired with
        // exactly one disable when the key changes or the screen leaves.
        val sensor = orientationSensor(context, activity, landscape).apply { enable() }
        onDispose { sensor.disable() }
    } else {
        onDispose { }
    }
}

/** Start the guided tour of the watch screen. */
internal fun startTour(
    tour: TourState,
    video: MutableState<VideoDetail?>,
    pos: MutableFloatState,
    index: MutableState<Int>,
    chaps: MutableState<List<Chapter>>,
) {
    // Only a canEdit of exactly true counts; a missing detail or a null flag means no owner step
    // and the shorter chapter hint.
    val owner = readDetail(video)?.canEdit == true

    /* Reset both to their start before the tour runs. */
    setProgress(pos, 0f)
    // The tour starts from the first chapter and position zero, so the highlighted parts match
    // their starting state.
    setIndex(index, 0)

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
            readDetail(video)?.let { detail ->
                val links = detail.video?.links
                // A missing detail, a null link list or an empty one all drop the step, so the
                // tour never points at a row that is not drawn.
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
            if (readChapters(chaps).isEmpty()) null else TourStep(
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

private fun onLinksChanged(
    scope: CoroutineScope,
    api: Api,
    id: String,
    ctas: MutableState<*>,
    hasChapters: MutableState<*>,
    context: Context,
): (List<Cta>) -> Unit = { links ->
    scope.launch {
        // Every change launches its own coroutine in the given scope; earlier loads are not
        // cancelled here and end only with the scope.
        loadLinks(api, id, links, ctas, hasChapters, context)
    }
}

private fun onRangePicked(
    scope: CoroutineScope,
    api: Api,
    id: String,
    player: ExoPlayer,
    status: MutableState<*>,
    buffered: MutableState<*>,
    pos: MutableState<*>,
    duration: MutableState<*>,
    noChapters: MutableState<*>,
    progress: State<*>,
    savedEnd: MutableState<*>,
    expired: MutableState<*>,
    ended: MutableState<*>,
    context: Context,
): (Long, Long) -> Unit = { start, end ->
    scope.launch {
        // start and end are passed through unchanged; loading runs off the caller so the picker
        // returns at once.
        loadPlayer(
            api,
            id,
            start,
            end,
            player,
            status,
            buffered,
            pos,
            duration,
            noChapters,
            progress,
            savedEnd,
            expired,
            ended,
            context,
        )
    }
}

private fun onTitleChanged(
    scope: CoroutineScope,
    api: Api,
    id: String,
    channelId: MutableState<*>,
    videoTitle: MutableState<*>,
): (String) -> Unit = { title ->
    scope.launch {
        // The title load runs in the scope, so leaving the screen cancels a rename still in
        // flight.
        loadTitle(api, id, title, channelId, videoTitle)
    }
}
