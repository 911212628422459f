/*
 * Covers the player area with a dimmed overlay that stacks the given call-to-action links above a
 * button that replays the video from the start. It receives the ExoPlayer directly, so the button
 * can control playback without a callback.
 */
package com.mimelio.vistilla.ui.watch

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer

import com.mimelio.vistilla.R
import com.mimelio.vistilla.data.Cta
import com.mimelio.vistilla.ui.i18n.Text

@Composable
internal fun AnimatedVisibilityScope.LinkPanel(
    links: List<Cta>,
    player: ExoPlayer,
) {
    // 0x8C000000 is black with alpha 0x8C (140 of 255, about 55%). Padding comes after background,
    // so the dim fills the whole area while the content is inset by 16dp.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x8C000000))
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        LinkButtons(links)
        // Seeking to 0 before calling play() restarts playback from the beginning, even when the
        // player is paused or has reached the end.
        TextButton(
            onClick = {
                player.seekTo(0)
                player.play()
            },
        ) { Text(stringResource(R.string.rewatch_loop), color = GlassInk, fontSize = 12.sp) }
    }
}
