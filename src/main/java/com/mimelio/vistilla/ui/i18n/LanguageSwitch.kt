/*
 * Draws a language toggle that reads the current language from the `I18n.lang` state flow and
 * writes changes back through `I18n.set`. A tap calls `I18n.set`, and the new value comes back
 * through the collected flow. That recomposes the switch and retargets the animated indicator. The
 * composable keeps no selection of its own, only the animation progress, so what it shows follows
 * `I18n.lang`.
 */
package com.mimelio.vistilla.ui.i18n

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.ui.theme.LocalExtras
import com.mimelio.vistilla.ui.theme.Cairo
import com.mimelio.vistilla.ui.theme.Jakarta

/**
 * A two-state pill toggle (English · العربية). The active side is filled with the brand
 * gradient; tapping animates a sliding indicator and switches the language via [I18n].
 *
 * The switch is wrapped in a left-to-right layout direction so the EN · AR order never
 * mirrors in Arabic mode.
 */
@Composable
fun LanguageSwitch(modifier: Modifier = Modifier, compact: Boolean = false) {
    // The context is read here, during composition, because the `clickable` lambda below is not
    // composable and cannot read `LocalContext` itself.
    val context = LocalContext.current
    val lang by I18n.lang.collectAsState()
    // Any code other than "ar" puts the indicator on the left. `selected` below compares codes
    // exactly, so an unknown code leaves both labels in the unselected colour.
    val active = lang == "ar"
    // Progress runs from 0 (English) to 1 (Arabic). With a damping ratio below 1 the spring can
    // overshoot a little, so the indicator may briefly slide past its half before settling.
    val progress by animateFloatAsState(
        targetValue = if (active) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.8f, stiffness = 500f),
        label = "lang",
    )
    val height = if (compact) 38.dp else 44.dp
    val width = if (compact) 150.dp else 220.dp

    // `Modifier.offset` follows layout direction, so under RTL a positive x would move left and
    // the Row order would flip. Forcing LTR keeps the indicator maths and the label order in step.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        BoxWithConstraints(
            modifier = modifier
                .width(width)
                .height(height)
                .clip(RoundedCornerShape(50))
                .background(MaterialTheme.colorScheme.surfaceContainerLowest.copy(alpha = 0.75f))
                .border(
                    1.dp,
                    MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f),
                    RoundedCornerShape(50),
                )
                .padding(3.dp),
        ) {
            // `maxWidth` is measured inside the 3.dp padding. At full size that is 220 − 6 =
            // 214.dp, so each half is 107.dp; compact gives 144.dp and 72.dp.
            val halfWidth = maxWidth / 2
            // Sliding, gradient-filled active segment with a soft glow.
            Box(
                modifier = Modifier
                    .offset(x = halfWidth * progress, y = 0.dp)
                    .width(halfWidth)
                    .fillMaxHeight()
                    .shadow(6.dp, RoundedCornerShape(50), spotColor = MaterialTheme.colorScheme.primary)
                    .clip(RoundedCornerShape(50))
                    .background(LocalExtras.current.primaryGradient),
            )
            // The Row is drawn after the indicator in the same box, so the labels sit on top of
            // the gradient.
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // List order fixes the positions: "ar" at index 1 lands on the right half, where
                // the indicator sits at progress 1.
                listOf("en" to "English", "ar" to "العربية").forEach { (code, label) ->
                    val selected = lang == code
                    // Tapping the side that is already active still calls `I18n.set` with the same
                    // code.
                    Box(
                        modifier = Modifier
                            .width(halfWidth)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(50))
                            .clickable { I18n.set(context, code) },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The colour switches as soon as `lang` changes, while the indicator is
                        // still sliding toward that side.
                        Text(
                            label,
                            fontWeight = FontWeight.Bold,
                            // Each script uses its own face (Cairo for Arabic).
                            style = MaterialTheme.typography.labelLarge.copy(
                                fontFamily = if (code == "ar") Cairo else Jakarta,
                                letterSpacing = MaterialTheme.typography.labelLarge.letterSpacing,
                            ),
                            color = if (selected) Color.White
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}
