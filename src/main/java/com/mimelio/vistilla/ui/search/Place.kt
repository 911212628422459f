package com.mimelio.vistilla.ui.search

import androidx.compose.ui.graphics.vector.ImageVector

/** One direction to look across the library: each carries its own [go] action. */
class Place(val label: String, val words: String, val icon: ImageVector, val go: () -> Unit)
