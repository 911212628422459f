package com.mimelio.vistilla.ui.library

import androidx.compose.runtime.MutableState
import com.mimelio.vistilla.data.Video

/** Opens a video's action sheet. */
internal class VideoMoreAction(private val video: Video, private val acting: MutableState<Video?>) : () -> Unit {
    override fun invoke() { acting.value = video }
}

/** Opens a video on the watch screen. */
internal class OpenVideoAction(private val openVideo: (String) -> Unit, private val video: Video) : () -> Unit {
    override fun invoke() { openVideo(video.id) }
}

/** Runs [work]; gives back its failure's message, or null when it succeeded. */
internal suspend fun failureMessageOf(work: suspend () -> Unit): String? =
    runCatching { work() }.exceptionOrNull()?.message
