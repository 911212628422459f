/*
 * Draws videos as grid cards and list rows for the library. Both wrap a GlassCard and share
 * VideoPicture, which overlays upload progress, a status label or the length on the thumbnail.
 * Both also share VideoByline, which joins the uploader's name to a translated relative time.
 * MoreButton adds the ⋮ action only when the caller passes onMore.
 */
package com.mimelio.vistilla.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.VistillaApp
import com.mimelio.vistilla.data.Upload
import com.mimelio.vistilla.data.Video
import com.mimelio.vistilla.ui.i18n.Text
import com.mimelio.vistilla.ui.i18n.tr
import com.mimelio.vistilla.util.relativeTime
import com.mimelio.vistilla.util.timecode

/**
 * A video in the library's grid: its picture with its length, then the title and who posted it
 * when ([small], the denser grid, shows the title alone). While [upload] runs, a bar shows its
 * progress and a tap runs [onUpload] rather than [onClick]; [onMore] adds the ⋮ button.
 */
@Composable
fun VideoCard(
    video: Video,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    upload: Upload? = null,
    onUpload: (() -> Unit)? = null,
    onMore: (() -> Unit)? = null,
    small: Boolean = false,
) {
    // onUpload, when given, takes the tap instead of onClick. Zero padding lets the picture reach
    // the card's edges, and small uses a tighter 16 dp corner.
    GlassCard(modifier, onClick = onUpload ?: onClick, padding = 0.dp, cornerRadius = if (small) 16.dp else 22.dp) {
        // The 16:9 ratio sets the picture's height from its width, e.g. 320 dp wide gives 180 dp.
        VideoPicture(video, upload, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
        // With a ⋮ button, the end padding is 0, so the button sits at the card's edge.
        Row(Modifier.padding(start = 12.dp, top = 8.dp, bottom = 10.dp, end = if (onMore == null) 12.dp else 0.dp)) {
            // weight(1f) gives the text all the width left after the ⋮ button.
            Column(Modifier.weight(1f).padding(top = 4.dp)) {
                // Titles wrap to two lines, then end with an ellipsis.
                Text(
                    AnnotatedString(video.title),
                    style = if (small) MaterialTheme.typography.titleSmall else MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                if (!small) VideoByline(video)
            }
            onMore?.let { MoreButton(it) }
        }
    }
}

/** A video as one line of the library's list: a small picture, the title and who posted it when. */
@Composable
fun VideoRow(
    video: Video,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    upload: Upload? = null,
    onMore: (() -> Unit)? = null,
) {
    // A row has no onUpload, so a tap always runs onClick, even while its upload bar shows.
    GlassCard(modifier, onClick = onClick, padding = 10.dp, cornerRadius = 18.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The thumbnail is fixed at 120 dp wide, so 67.5 dp tall, with its own 12 dp rounded
            // corners.
            VideoPicture(video, upload, Modifier.width(120.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp)))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    AnnotatedString(video.title),
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Rows always show the byline, as they have no small mode.
                VideoByline(video)
            }
            onMore?.let { MoreButton(it) }
        }
    }
}

/** The thumbnail with the length; a bar while it uploads here, its state while it is not ready. */
@Composable
private fun VideoPicture(video: Video, upload: Upload?, modifier: Modifier) {
    // Layers draw in order: the artwork, then the progress bar or status label, then the length
    // badge on top.
    Box(modifier) {
        VistillaArtwork(
            video.thumbnailUrl?.let { VistillaApp.instance.api.url(it) },
            video.title,
            Modifier.matchParentSize(),
        )
        // An active upload takes precedence over the status label. Any status other than "ready"
        // shows a label: "uploading" gets its own text, and every other status the preparing text.
        if (upload != null) {
            LinearProgressIndicator(progress = { upload.fraction }, modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth())
        } else if (video.status != "ready") {
            Text(
                if (video.status == "uploading") "Still uploading…" else "Getting it ready…",
                Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 3.dp),
                color = Color.White,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // A length of 0 or less shows no badge.
        if (video.durationMs > 0) {
            // The modifiers pad 6 dp in from the corner first, then draw the dark background, then
            // pad the text inside it.
            Text(
                timecode(video.durationMs),
                Modifier.align(Alignment.BottomEnd).padding(6.dp).background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
                color = Color.White,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/** "Name · 5 min ago": the name as written, the time in the app's language. */
@Composable
private fun VideoByline(video: Video) {
    // Only the relative time goes through tr; the uploader's name is joined unchanged.
    Text(
        AnnotatedString(video.uploader.name + " · " + tr(relativeTime(video.createdAt))),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun MoreButton(onClick: () -> Unit) {
    // The button's description goes through tr, so screen readers announce it in the app's
    // language.
    IconButton(onClick = onClick) {
        Icon(Icons.Rounded.MoreVert, contentDescription = tr("More"))
    }
}
