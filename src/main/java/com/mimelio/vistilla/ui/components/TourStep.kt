/*
 * A tour step's text and icon, with an optional spot key.
 */
package com.mimelio.vistilla.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

class TourStep(val title: String, val body: String, val icon: ImageVector, val spot: String? = null)
