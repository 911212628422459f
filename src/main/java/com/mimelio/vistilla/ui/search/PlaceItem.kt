/*
 * Draws the place at a lazy-list index as a full-width card with 14.dp corners, whose click runs
 * the place's go action and whose content is a PlaceContent for it.
 */
package com.mimelio.vistilla.ui.search

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.ui.components.GlassCard

class PlaceItem(
    private val items: List<Place>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or the list lookup throws.
        val place = items[index]

        GlassCard(
            Modifier.fillMaxWidth(),
            onClick = place.go,
            cornerRadius = 14.dp,
            content = PlaceContent(place)
        )
    }
}
