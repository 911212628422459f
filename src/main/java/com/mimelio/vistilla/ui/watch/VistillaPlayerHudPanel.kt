/*
 * Draws a square, translucent badge that shows one icon above a short label, both read from a
 * shared mutable state holder. The panel is an extension on AnimatedVisibilityScope, so it is
 * placed inside an AnimatedVisibility block that animates it in and out.
 */
package com.mimelio.vistilla.ui.watch

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Forward5
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mimelio.vistilla.ui.i18n.Text

@Composable
internal fun AnimatedVisibilityScope.HudPanel(
    hud: MutableState<Pair<ImageVector, String>?>,
) {
    // Reading hud.value during composition makes the badge recompose whenever the state changes. A
    // null value falls back to the Forward5 icon with an empty label, so the badge still lays out
    // at its fixed 112dp size.
    val (icon, label) = hud.value ?: (Icons.Rounded.Forward5 to "")
    // clip comes before background so the white fill, at 72% opacity, takes the 26dp rounded
    // shape. Swapping the two would paint square corners.
    Column(
        modifier = Modifier
            .size(112.dp)
            .clip(RoundedCornerShape(26.dp))
            .background(Color.White.copy(alpha = 0.72f)),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The content description is null, so the label below is the only text that accompanies
        // the icon.
        Icon(icon, null, tint = GlassInk, modifier = Modifier.size(44.dp))
        Spacer(Modifier.height(10.dp))
        Text(
            label,
            color = GlassInk,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
