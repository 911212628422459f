/*
 * Wraps one place as the column content that PlaceItem hands to its card.
 */
package com.mimelio.vistilla.ui.search

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class PlaceContent(private val place: Place) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) { }
}
