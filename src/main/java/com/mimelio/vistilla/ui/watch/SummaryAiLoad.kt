package com.mimelio.vistilla.ui.watch

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Chapter
import com.mimelio.vistilla.data.Summary
import com.mimelio.vistilla.data.Transcript

/**
 * Requests a summary for videoId, then passes the same states to LoadAi; the request's
 * result itself is never used.
 */
internal suspend fun loadSummaryThenAi(
	api: Api,
	videoId: String,
	appLang: State<String>,
	transcript: MutableState<Transcript?>,
	summary: MutableState<Summary?>,
	chapters: MutableState<List<Chapter>>,
) {
	// A failed request is ignored; the AI data is reloaded either way.
	runCatching {
		api.requestSummary(videoId)
	}
	LoadAi(api, videoId, appLang, transcript, summary, chapters)
}
