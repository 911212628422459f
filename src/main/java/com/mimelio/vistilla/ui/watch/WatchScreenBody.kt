/*
 * Shows the teams in channels as buttons; tapping one moves the video with videoId to that team's
 * channel, then reloads its detail. The class reads state only from shared MutableState holders:
 * channels builds the list, while a coroutine on scope writes detailState and movingState after
 * the move attempt.
 */
package com.mimelio.vistilla.ui.watch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Team
import com.mimelio.vistilla.data.VideoDetail
import com.mimelio.vistilla.ui.i18n.Text

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WatchScreenBody(
    private val channels: MutableState<List<Team>>,
    private val scope: CoroutineScope,
    private val api: Api,
    private val videoId: String,
    private val detailState: MutableState<VideoDetail?>,
    private val movingState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val channels = channels.value
        // With an empty list only a message is shown and no buttons are built.
        if (channels.isEmpty()) {
            Text("This team has no other channel you can add to.")
            return
        }

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            channels.forEach { team ->
                TextButton(onClick = {
                    scope.launch {
                        // A failed move is swallowed here, so the reload below still runs.
                        runCatching {
                            api.moveToChannel(videoId, team.id)
                        }
                        // Keep the current detail if reloading fails
                        detailState.value = runCatching {
                            api.video(videoId)
                        }.getOrNull() ?: detailState.value
                        // movingState is cleared once the move and reload have run, whether either
                        // succeeded or not.
                        movingState.value = false
                    }
                }) {
                    Text("# ${team.name}")
                }
            }
        }
    }
}
