package com.mimelio.vistilla.ui.watch

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Chapter
import com.mimelio.vistilla.data.Summary
import com.mimelio.vistilla.data.Transcript

/**
 * Requests a transcript for videoId, then passes the same states to LoadAi; the
 * request's result itself is never used.
 */
internal suspend fun loadTranscriptThenAi(
	api: Api,
	videoId: String,
	appLang: State<String>,
	transcript: MutableState<Transcript?>,
	summary: MutableState<Summary?>,
	chapters: MutableState<List<Chapter>>,
) {
	// A failed request is ignored; the AI data is reloaded either way.
	runCatching {
		api.requestTranscript(videoId)
	}
	LoadAi(api, videoId, appLang, transcript, summary, chapters)
}
