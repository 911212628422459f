package com.mimelio.vistilla.ui.watch

import android.content.Context
import android.widget.Toast

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Chapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Deletes [chapter], then reloads the chapter list and closes the removal prompt. */
internal class RemoveChapterButton(
    val scope: CoroutineScope,
    val api: Api,
    val chapter: Chapter,
    val context: Context,
    val videoId: String,
    val appLang: State<String>,
    val chapters: MutableState<List<Chapter>>,
    val removingChapter: MutableState<Chapter?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val scopeRef = this.scope
        val apiRef = this.api
        val chapterRef = this.chapter
        val contextRef = this.context
        val videoIdRef = this.videoId
        val appLangRef = this.appLang
        val chaptersRef = this.chapters
        val removingChapterRef = this.removingChapter
        // Keyed on the inputs the click uses, so recomposition keeps the same lambda until one of
        // them changes. appLang is read through .value when the click runs, so the reload uses the
        // current language.
        val onClick: () -> Unit = remember(scopeRef, apiRef, chapterRef, contextRef, videoIdRef, appLangRef) {
            {
                scopeRef.launch {
                    // A failed delete only shows a toast. The list is still reloaded and the
                    // prompt still closed.
                    runCatching { apiRef.deleteChapter(chapterRef.id) }.exceptionOrNull()?.let { t ->
                        Toast.makeText(contextRef, t.message ?: "Could not remove it", Toast.LENGTH_LONG).show()
                    }
                    // Reload the list either way; keep the current one if reloading fails.
                    chaptersRef.value = runCatching { apiRef.chapters(videoIdRef, appLangRef.value) }.getOrNull() ?: chaptersRef.value
                    // Runs after both calls finish, whether or not either failed.
                    removingChapterRef.value = null
                }
            }
        }

        TextButton(onClick = onClick, content = { Text("Remove") })
    }
}
