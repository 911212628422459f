/*
 * Shows remote artwork over a fallback symbol. A box that is clipped to rounded corners and
 * lightly tinted stacks a centred icon under a Coil image, so the icon stays visible wherever the
 * image draws nothing. The caller's modifier sets the size of the whole piece.
 */
package com.mimelio.vistilla.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * A picture from [url] through Coil, on a tinted ground with [symbol] in its middle: the symbol
 * shows where there is no picture, while it loads, and when it fails.
 */
@Composable
fun VistillaArtwork(
    url: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    cornerRadius: Dp = 0.dp,
    symbol: ImageVector = Icons.Rounded.Movie,
) {
    // The clip comes before the background, so the tint is rounded as well. With the default
    // radius of 0 dp the corners stay square.
    Box(
        modifier
            .clip(RoundedCornerShape(cornerRadius))
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is the first child, so the Box paints it underneath. The image is added after
        // it and covers it once it has drawn.
        Icon(symbol, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(28.dp))
        if (url != null) {
            // With a null url no image is added at all, and only the tinted ground and the symbol
            // remain. fillMaxSize stretches the image over the box the caller sized.
            AsyncImage(model = url, contentDescription = contentDescription, modifier = Modifier.fillMaxSize(), contentScale = contentScale)
        }
    }
}
