/*
 * Draws a round avatar: a circle filled from the hue, with the name's first letter in white. When
 * there is an image path, Coil loads the photo over it, cropped to fill.
 */
package com.mimelio.vistilla.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.mimelio.vistilla.VistillaApp
import com.mimelio.vistilla.ui.i18n.Text

/**
 * A person's round badge: their initial on their own hue, covered by their photo once it loads.
 * [imageUrl] is the path the server gave.
 */
@Composable
fun Avatar(name: String, hue: Int, imageUrl: String?, size: Dp) {
    // hue.mod(360) brings any integer into 0 to 359, e.g. -30 gives 330 while 200 stays 200.
    Box(
        Modifier.size(size).clip(CircleShape).background(Color.hsl(hue.mod(360).toFloat(), 0.5f, 0.5f)),
        contentAlignment = Alignment.Center,
    ) {
        // The letter is 42% of the size, e.g. 16.8 sp at 40 dp; an empty name shows "?".
        Text(
            AnnotatedString(name.firstOrNull()?.uppercase() ?: "?"),
            color = Color.White,
            fontSize = (size.value * 0.42f).sp,
            fontWeight = FontWeight.Bold,
        )
        if (imageUrl != null) {
            // The server's path goes through api.url before loading, and the photo is drawn after
            // the letter, so it covers it.
            AsyncImage(
                model = VistillaApp.instance.api.url(imageUrl),
                contentDescription = name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
