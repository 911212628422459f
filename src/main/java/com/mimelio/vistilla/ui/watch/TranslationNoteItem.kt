package com.mimelio.vistilla.ui.watch

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.mimelio.vistilla.data.Transcript

// Shows the language note for the transcript's translation.
internal class TranslationNoteItem(private val transcript: Transcript) {
    @Composable
    fun LazyItemScope.Content() {
        // The note depends only on the translation, not on any segment.
        LanguageNote(transcript.translation)
    }
}
