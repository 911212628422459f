package com.mimelio.vistilla.ui.watch

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Chapter
import com.mimelio.vistilla.data.CommentList
import com.mimelio.vistilla.data.MomentList
import com.mimelio.vistilla.data.Summary
import com.mimelio.vistilla.data.Team
import com.mimelio.vistilla.data.Transcript
import com.mimelio.vistilla.data.VideoDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State readers and writers for the watch screen, and the loaders that fill comments,
// transcript, summary and chapters from the API.
// Members used here but declared elsewhere in WatchScreen:
// fun setComments(state: MutableState<CommentList>, list: CommentList)
// fun setChapters(state: MutableState<List<Chapter>>, list: List<Chapter>)
// fun setTranscript(state: MutableState<Transcript?>, transcript: Transcript?)
// fun setSummary(state: MutableState<Summary?>, summary: Summary?)
// fun currentUrl(state: State<String>): String

internal val LatestComments: (MutableState<CommentList>) -> CommentList = { comments ->
    comments.value
}

// Each request is tried with the current URL first and retried once without it.
internal val LoadAi: suspend (Api, String, State<String>, MutableState<Transcript?>, MutableState<Summary?>, MutableState<List<Chapter>>) -> Unit = { api, videoId, url, transcript, summary, chapters ->
    setTranscript(transcript, runCatching {
        // The three loads run one after another, so summary and chapters wait until the transcript
        // request finishes or fails. currentUrl is read again for each request, so the requests
        // may use different URLs if it changes in between.
        api.transcript(videoId, currentUrl(url))
    }.recoverCatching {
        // If this retry also throws, getOrNull gives null and the transcript is cleared rather
        // than kept.
        api.transcript(videoId)
    }.getOrNull())
    setSummary(summary, runCatching {
        api.summary(videoId, currentUrl(url))
    }.recoverCatching {
        // As with the transcript, two failures set the summary to null.
        api.summary(videoId)
    }.getOrNull())
    setChapters(chapters, (
        runCatching {
            api.chapters(videoId, currentUrl(url))
        }.recoverCatching {
            // Unlike the transcript and summary, chapters fall back to the current list when both
            // requests give nothing, so stale chapters stay visible.
            api.chapters(videoId)
        }.getOrNull() ?: ChaptersState(chapters)
    ))
}

// Keeps the current comments when the request fails.
internal val LoadComments: suspend (Api, String, MutableState<CommentList>) -> Unit = { api, videoId, comments ->
    setComments(comments, runCatching {
        api.comments(videoId)
    }.getOrNull() ?: LatestComments(comments))
}

internal val StreamUrl: (MutableState<String>) -> String = { text ->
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

private val OnPickImage: (CoroutineScope, Api, String, Context, MutableState<String>, MutableState<String>, Uri?) -> Unit = { scope, api, id, context, text, status, uri ->
    if (uri != null) {
        // A null uri launches nothing and leaves both status and text untouched.
        scope.launch { uploadPickedImage(api, id, context, uri, text, status) }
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

internal val VideoDetailState: (MutableState<VideoDetail>) -> VideoDetail = { state ->
    state.value
}

private suspend fun uploadPickedImage(api: Api, videoId: String, context: Context, uri: Uri, text: MutableState<String>, status: MutableState<String>) {
    // The status goes from "Uploading..." to either "Upload error" or "Upload complete" and is
    // never reset here.
    status.value = "Uploading..."
    // prepareImage runs inside runCatching, so a failure reading the image also shows "Upload
    // error". getOrElse then returns from the whole function, so only a successful upload changes
    // the search text.
    val moment = runCatching { api.momentUpload(videoId, prepareImage(context, uri)) }
        .onFailure { status.value = "Upload error" }
        .getOrElse { return }
    status.value = "Upload complete"
    // The uploaded moment's caption replaces the search text.
    setSearchText(text, moment.caption)
}
