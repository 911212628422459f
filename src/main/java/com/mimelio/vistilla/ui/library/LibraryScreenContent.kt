/*
 * Builds the Library screen's single scrolling grid from state held by the enclosing screen. The
 * class only stores the values, callbacks and MutableState holders it is given, and invoke turns
 * them into grid items each time it recomposes. Rows come in a fixed order: status-bar spacer,
 * header, search, team filter, optional open-collection chip, controls, optional release banner,
 * failed uploads, optional error, then collections and videos. Child composables get the same
 * state holders, so any value they write into filter, layout or sort is read here on the next
 * recomposition.
 */
package com.mimelio.vistilla.ui.library

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.VistillaApp
import com.mimelio.vistilla.data.Collection
import com.mimelio.vistilla.data.Me
import com.mimelio.vistilla.data.Release
import com.mimelio.vistilla.data.Team
import com.mimelio.vistilla.data.Upload
import com.mimelio.vistilla.data.Video
import com.mimelio.vistilla.ui.AppModel
import com.mimelio.vistilla.ui.components.SectionLabel
import com.mimelio.vistilla.ui.components.Shimmer
import com.mimelio.vistilla.ui.components.StatusBanner
import com.mimelio.vistilla.ui.components.TourState
import kotlinx.coroutines.CoroutineScope

// Content of the Library screen's pull-to-refresh box: one grid holding the
// header rows, failed uploads, collections and videos.
internal class LibraryScreenContent(
    private val grid: LazyGridState,
    private val pad: PaddingValues,
    private val me: Me?,
    private val model: AppModel,
    private val openSettings: () -> Unit,
    private val openNotifications: () -> Unit,
    private val scope: CoroutineScope,
    private val tour: TourState,
    private val canUpload: Boolean,
    private val openSearch: () -> Unit,
    private val team: Team?,
    private val layoutPrefs: SharedPreferences,
    private val app: VistillaApp,
    private val uploads: State<List<Upload>>,
    private val openRecord: () -> Unit,
    private val openVideo: (String) -> Unit,
    private val layout: MutableState<String>,
    private val release: MutableState<Release?>,
    private val filter: MutableState<Filter>,
    private val collections: MutableState<List<Collection>>,
    private val naming: MutableState<Boolean>,
    private val videos: MutableState<List<Video>?>,
    private val sort: MutableState<String>,
    private val updating: MutableState<Float>,
    private val error: MutableState<String?>,
    private val folderActing: MutableState<Collection?>,
    private val acting: MutableState<Video?>,
) {

    /**
     * Operator invoke lets the caller use an instance like a composable function; since every
     * condition below reads a state's value, a change to filter, layout, release, error,
     * collections or videos recomposes and rebuilds the item list.
     */
    @Composable
    operator fun invoke(
        pullToRefreshBox: BoxScope,
    ) {
        // Minimum cell widths: "grid" 150dp, "list" 420dp, anything else 320dp. At
        // 324dp usable width, "grid" gives 2 columns ((324 + 12) / 162), the default gives 1 ((324
        // + 16) / 336), and "list" still gives 1.
        LazyVerticalGrid(
            columns = if (layout.value == "grid") GridCells.Adaptive(150.dp)
                        else if (layout.value == "list") GridCells.Adaptive(420.dp)
                        else GridCells.Adaptive(320.dp),
            modifier = Modifier.fillMaxSize(),
            state = grid,
            contentPadding = PaddingValues(
                start = 18.dp,
                end = 18.dp,
                bottom = pad.calculateBottomPadding() + 120.dp, // room below the last row
            ),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(if (layout.value == "grid") 12.dp else 16.dp),
        ) {
            // Full-width rows: top spacer, header, search bar, team filter chips.
            item(span = { GridItemSpan(maxLineSpan) }) {
                // contentPadding sets no top inset, so this spacer gives the first row the status
                // bar's height and scrolls away with the content.
                Spacer(Modifier.statusBarsPadding())
            }
            item(span = { GridItemSpan(maxLineSpan) }) {
                // The header gets the same grid state the grid uses, along with the release holder
                // that the banner further down reads.
                LibraryHeaderRow(me, model, openSettings, openNotifications, scope, grid, tour, canUpload, release)
            }
            item(span = { GridItemSpan(maxLineSpan) }) {
                LibrarySearchField(openSearch, Modifier.fillMaxWidth())
            }
            item(span = { GridItemSpan(maxLineSpan) }) {
                // Gets the filter and collections holders, so a choice made here changes which of
                // the later sections appear.
                LibraryTeamAndMyRow(team, filter, collections, naming)
            }
            // The open collection's chip.
            (filter.value as? Filter.In)?.let { f ->
                item(span = { GridItemSpan(maxLineSpan) }) {
                    // Only present while the filter is Filter.In, and f is that filter narrowed to
                    // its type.
                    LibraryOpenCollectionRow(f, filter)
                }
            }
            // Full width: sort · layout.
            item(span = { GridItemSpan(maxLineSpan) }) {
                LibraryControls(layoutPrefs, videos, sort, layout)
            }
            // Release notice, with its update progress and error state.
            release.value?.let {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    // Gets the same error holder that the error banner below reads.
                    LibraryReleaseBanner(it, scope, app, updating, error)
                }
            }
            // Failed uploads, one full-width row each.
            items(items = uploads.value.filter { it.step == Upload.Step.Failed }, key = { "u${it.key}" }, span = { GridItemSpan(maxLineSpan) }) { u ->
                UploadCard(u, remember(app, u) { UploadAction(app, u) }, remember(app, u) { UploadSecondaryAction(app, u) })
            }
            // Shown after the failed uploads whenever error is non-null, whatever the filter.
            error.value?.let {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    StatusBanner(it, isError = true)
                }
            }
            // Collections, only under the All filter.
            if (filter.value == Filter.All && collections.value.isNotEmpty()) {
                // Reached only when the filter is All and at least one collection exists.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    SectionLabel("Collections", modifier = Modifier.fillMaxWidth())
                }
                // Capturing the list once means the key lambda and the content lambda index the
                // same list, even if the state is later replaced.
                val cols = collections.value
                // The "c" prefix keeps collection keys apart from the "u" upload keys. With no
                // span given, each folder takes one column, like a video tile.
                items(cols.size, key = { "c${cols[it].id}" }) { i ->
                    FolderItemContent(this, i, cols, filter, folderActing, layout)
                }
                // Header above the videos, only when there are some.
                if (!videos.value.isNullOrEmpty()) {
                    // Nested in the collections branch, so "Recordings" appears only when
                    // collections are listed above and videos is loaded and non-empty.
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        SectionLabel("Recordings", modifier = Modifier.fillMaxWidth())
                    }
                }
            }
            // Videos. Nothing loaded yet: show placeholder tiles. The empty hint is
            // left out while collections are shown above.
            val tiles = videos.value
            // Same test as the collections branch, so the two always agree within one composition.
            val showFolderHeader = filter.value == Filter.All && collections.value.isNotEmpty()
            // Null means the videos are not loaded yet, as opposed to loaded and empty.
            if (tiles == null) {
                // Three unkeyed one-column placeholders. With two columns they fill one row and
                // half of the next.
                items(3) {
                    Shimmer(Modifier.fillMaxWidth().aspectRatio(16f / 9f))
                }
            } else if (tiles.isNotEmpty() || !showFolderHeader) {
                // This branch is reached with an empty list only when no collections are shown.
                // Empty videos with three collections skip this whole block, and empty videos with
                // none show the hint.
                if (tiles.isEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        // The hint gets canUpload and openRecord, so what it offers depends on
                        // whether uploading is allowed.
                        LibraryEmptyHint(canUpload, openRecord, Modifier.fillMaxWidth())
                    }
                } else {
                    // Keyed by the video id itself, so a tile keeps its item state when the list
                    // is re-sorted or refreshed.
                    items(tiles.size, key = { tiles[it].id }) { i ->
                        VideoItemContent(this, i, tiles, tiles, openVideo, uploads, acting, layout, app)
                    }
                }
            }
        }
    }
}
