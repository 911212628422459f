package com.mimelio.vistilla.ui.theme

import androidx.compose.ui.graphics.Color

/** One accent colour: a solid plus light and dark tones. */
data class Accent(
    val label: String,
    val solid: Color,
    val lightPrimary: Color,
    val lightContainer: Color,
    val lightOnContainer: Color,
    val darkPrimary: Color,
    val darkOnPrimary: Color,
    val darkContainer: Color,
    val darkOnContainer: Color,
)
