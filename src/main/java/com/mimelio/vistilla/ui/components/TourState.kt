/*
 * Holds a guided tour's progress as Compose state. start loads a non-empty step list at index 0.
 * next and back move through the steps, and end only clears running, keeping the steps and index.
 */
package com.mimelio.vistilla.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.LayoutCoordinates

class TourState {
    var steps by mutableStateOf<List<TourStep>>(emptyList()); private set
    var index by mutableIntStateOf(0); private set
    var running by mutableStateOf(false); private set
    /**
     * A plain HashMap, not Compose state, so adding coordinates causes no recomposition.
     */
    internal val spots = HashMap<String, LayoutCoordinates>()

    val step get() = steps.getOrNull(index)
    fun start(list: List<TourStep>) {
        if (list.isEmpty()) return
        steps = list; index = 0; running = true
    }
    /**
     * On the last step next ends the tour instead of moving past it.
     */
    fun next() { if (index < steps.lastIndex) index++ else end() }
    fun back() { if (index > 0) index-- }
    fun end() { running = false }
}
