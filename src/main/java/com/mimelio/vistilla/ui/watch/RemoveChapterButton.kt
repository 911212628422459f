/*
 * Renders a Remove button that deletes one chapter through the API, then reloads that video's
 * chapter list in the app language and clears the pending-removal state so the prompt closes.
 */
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
        // The handler survives recomposition and is rebuilt only when a listed key changes;
        // appLang.value is read when a click's coroutine runs, so the reload uses the language
        // current at that moment.
        val onClick: () -> Unit = remember(scope, api, chapter, context, videoId, appLang) {
            {
                scope.launch {
                    // A failed delete only shows a toast, with the exception message or a
                    // fallback, and does not stop the reload below.
                    runCatching { api.deleteChapter(chapter.id) }.exceptionOrNull()?.let { t ->
                        Toast.makeText(context, t.message ?: "Could not remove it", Toast.LENGTH_LONG).show()
                    }
                    // Reload the list either way; keep the current one if reloading fails.
                    chapters.value = runCatching { api.chapters(videoId, appLang.value) }.getOrNull() ?: chapters.value
                    // Cleared last, so the prompt stays open until the reload attempt has
                    // finished.
                    removingChapter.value = null
                }
            }
        }

        TextButton(onClick = onClick, content = { Text("Remove") })
    }
}
