package com.mimelio.vistilla.ui.watch

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import com.mimelio.vistilla.data.Chapter
import com.mimelio.vistilla.data.CommentList
import com.mimelio.vistilla.data.MomentList
import com.mimelio.vistilla.data.Summary
import com.mimelio.vistilla.data.Team
import com.mimelio.vistilla.data.Transcript
import com.mimelio.vistilla.data.VideoDetail
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Reading value during composition subscribes the caller, so it recomposes whenever the cut range
 * is replaced.
 */
fun readCutRange(state: MutableState<ClosedFloatingPointRange<Float>>): ClosedFloatingPointRange<Float> = state.value

fun readCutFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeCutFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun setVideoDetail(state: MutableState<VideoDetail?>, detail: VideoDetail) {
    state.value = detail
}

private fun setCaption(state: MutableState<String>, s: String) {
    state.value = s
}

fun setSubtitle(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setComments(state: MutableState<CommentList?>, list: CommentList) {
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
    transcript: Transcript,
) {
    state.value = transcript
}

private fun setSummary(state: MutableState<Summary?>, summary: Summary) {
    state.value = summary
}

/**
 * Writing longValue keeps the position as a primitive, so frequent updates avoid boxing a Long.
 */
private fun setPositionMs(state: MutableLongState, value: Long) {
    state.longValue = value
}

fun setNote(state: MutableState<String>, s: String) {
    state.value = s
}

fun setIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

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

/**
 * A TextFieldValue carries text, selection and composition together, so this also replaces the
 * cursor position.
 */
private fun setFieldValue(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}

/**
 * The start and end are replaced in one write, so a reader never sees a start from one range
 * paired with an end from another.
 */
fun setCutRange(
    state: MutableState<ClosedFloatingPointRange<Float>>,
    range: ClosedFloatingPointRange<Float>,
) {
    state.value = range
}
