/*
 * Draws a rounded Column whose background is the lowest surface colour made translucent and whose
 * border is a 1 dp rim. Both depend on the theme's dark flag from LocalExtras.
 */
package com.mimelio.vistilla.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.ui.theme.LocalExtras

/**
 * A frosted card over the glow background: a translucent surface with a hairline rim. With
 * [onClick] the whole card is one tap target.
 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    padding: Dp = 18.dp,
    cornerRadius: Dp = 24.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Dark mode uses a more transparent surface, 0.72 against 0.82, and a faint white rim in place
    // of the outline colour.
    val dark = LocalExtras.current.dark
    val shape = RoundedCornerShape(cornerRadius)
    // The order matters. clip comes first, so the background and the tap ripple stay inside the
    // rounded shape. padding comes last, so it insets the content but not the tap area.
    Column(
        modifier
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceContainerLowest.copy(alpha = if (dark) 0.72f else 0.82f))
            .border(
                1.dp,
                if (dark) Color.White.copy(alpha = 0.08f) else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f),
                shape,
            )
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(padding),
        content = content,
    )
}
