package com.mimelio.vistilla.ui.components

import androidx.compose.ui.graphics.Color

/**
 * File-private data class; equality compares all six fields, color and stop included.
 */
private data class Pool(val x: Float, val y: Float, val rx: Float, val ry: Float, val color: Color, val stop: Float)
