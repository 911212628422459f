/*
 * Draws one row of the library grid: a recording count on the left, then the sort button and the
 * layout switch. Each control's callback writes the new choice into its shared MutableState first,
 * so the screen recomposes at once, and then into layoutPrefs under "library.sort" or
 * "library.layout".
 */
package com.mimelio.vistilla.ui.library

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.data.Video
import com.mimelio.vistilla.ui.components.tourSpot
import com.mimelio.vistilla.ui.i18n.Text

/** Count summary and the sort / layout controls; choices are saved to the preferences. */
@Composable
fun LazyGridItemScope.LibraryControls(
    layoutPrefs: SharedPreferences,
    videosState: MutableState<List<Video>?>,
    sortState: MutableState<String>,
    layoutState: MutableState<String>,
) {
    Row(
        modifier = Modifier.tourSpot("layout"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val videos = videosState.value
        // A null list gives an empty label. A size of 1 gives "1 recording", 0 gives "0
        // recordings", and 5 gives "5 recordings".
        val count = videos?.size?.let { size ->
            val noun = if (size == 1) "recording" else "recordings"
            "$size $noun"
        } ?: ""
        // Weight 1f gives the label all the width left over, which pushes both controls to the
        // row's end.
        Text(
            count,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        val sort = sortState.value
        SortButton(
            sort = sort,
            onChange = {
                sortState.value = it
                layoutPrefs.edit().putString("library.sort", it).apply()
            },
        )
        Spacer(Modifier.width(8.dp))

        val layout = layoutState.value
        LayoutSwitch(
            layout = layout,
            onChange = {
                layoutState.value = it
                layoutPrefs.edit().putString("library.layout", it).apply()
            },
        )
    }
}
