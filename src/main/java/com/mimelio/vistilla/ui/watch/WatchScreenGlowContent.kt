/*
 * Wraps the watch screen's content in a glow background by forwarding every piece of screen state
 * to WatchScreenGlowBody. Instances hold the state holders, player, API client, image-picker
 * launcher and callbacks a caller supplies, and act as a composable lambda. Each invocation builds
 * a WatchScreenGlowBody from those values inside GlowBackground's content and calls it there.
 * Nothing is computed or stored beyond the constructor arguments, so every state holder is shared
 * by the caller and the body.
 */
package com.mimelio.vistilla.ui.watch

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.media3.exoplayer.ExoPlayer

import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Chapter
import com.mimelio.vistilla.data.CommentList
import com.mimelio.vistilla.data.MomentList
import com.mimelio.vistilla.data.Summary
import com.mimelio.vistilla.data.Team
import com.mimelio.vistilla.data.Transcript
import com.mimelio.vistilla.data.VideoDetail
import com.mimelio.vistilla.ui.components.GlowBackground
import com.mimelio.vistilla.ui.components.TourState

import kotlinx.coroutines.CoroutineScope

/**
 * Parameters are forwarded unchanged and in declaration order; adding, removing or reordering one
 * means updating the positional call in invoke to match. Plain values such as videoId and
 * focusComment are fixed per instance, unlike the state holders.
 */
internal class WatchScreenGlowContent(
    private val shiftRef: Shift,
    private val detail: MutableState<VideoDetail?>,
    private val onBack: () -> Unit,
    private val tour: TourState,
    private val headerOffset: MutableFloatState,
    private val tab: MutableState<Int>,
    private val chapters: MutableState<List<Chapter>>,
    private val error: MutableState<String?>,
    private val headerHeight: MutableIntState,
    private val vistillaPlayer: @Composable ((Modifier) -> Unit),
    private val player: ExoPlayer,
    private val context: Context,
    private val pickImage: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val scope: CoroutineScope,
    private val api: Api,
    private val renaming: MutableState<Boolean>,
    private val channels: MutableState<List<Team>>,
    private val moving: MutableState<Boolean>,
    private val editingLinks: MutableState<Boolean>,
    private val cutting: MutableState<Boolean>,
    private val insights: MutableState<Boolean>,
    private val sharing: MutableState<Boolean>,
    private val deleting: MutableState<Boolean>,
    private val trimming: MutableState<Boolean>,
    private val imageNote: MutableState<String?>,
    private val moments: MutableState<MomentList?>,
    private val videoId: String,
    private val position: MutableLongState,
    private val removingChapter: MutableState<Chapter?>,
    private val openVideo: (String) -> Unit,
    private val focusComment: String?,
    private val appLang: State<String>,
    private val comments: MutableState<CommentList?>,
    private val transcript: MutableState<Transcript?>,
    private val summary: MutableState<Summary?>,
) : @Composable () -> Unit {
    // Inside the GlowBackground lambda, this is that lambda's receiver, so the body's invoke is
    // handed the background's content scope as its single argument.
    @Composable
    override fun invoke() {
        // The arguments are positional, so their order must match WatchScreenGlowBody's
        // parameters. A new body is built on each invocation and called in the background's box, not
        // handed on: a class implementing a composable function type has no working generic invoke.
        // The MutableState holders are passed by reference, so writes made inside the body land
        // directly in the caller's state.
        GlowBackground { WatchScreenGlowBody(shiftRef, detail, onBack, tour, headerOffset, tab, chapters, error, headerHeight, vistillaPlayer, player, context, pickImage, scope, api, renaming, channels, moving, editingLinks, cutting, insights, sharing, deleting, trimming, imageNote, moments, videoId, position, removingChapter, openVideo, focusComment, appLang, comments, transcript, summary)(this) }
    }
}
