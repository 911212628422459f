/*
 * Provides the pieces above the library's grid: the header, the search entry, the row of filter
 * chips, the chip for an open collection, the update banner and the empty-channel hint. Each piece
 * takes state holders from the screen and writes to them on a tap, such as filter, naming,
 * updating and error. The screen's effects and dialogs then react to those writes. The header
 * starts the guided tour. Its step names match the tourSpot tags that this file puts on the search
 * field, the filters column and the update banner.
 */
package com.mimelio.vistilla.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.FilterList
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.rounded.ViewAgenda
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.VistillaApp
import com.mimelio.vistilla.data.Collection
import com.mimelio.vistilla.data.Me
import com.mimelio.vistilla.data.Release
import com.mimelio.vistilla.data.Team
import com.mimelio.vistilla.ui.AppModel
import com.mimelio.vistilla.ui.components.Avatar
import com.mimelio.vistilla.ui.components.EmptyState
import com.mimelio.vistilla.ui.components.GlassCard
import com.mimelio.vistilla.ui.components.TourButton
import com.mimelio.vistilla.ui.components.TourState
import com.mimelio.vistilla.ui.components.TourStep
import com.mimelio.vistilla.ui.components.tourAgainStep
import com.mimelio.vistilla.ui.components.tourSpot
import com.mimelio.vistilla.ui.i18n.I18n
import com.mimelio.vistilla.ui.i18n.Text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The workspace's name, the tour, notifications and the way to settings. */
@Composable
internal fun LibraryHeaderRow(
    me: Me?,
    model: AppModel,
    openSettings: () -> Unit,
    openNotifications: () -> Unit,
    scope: CoroutineScope,
    grid: LazyGridState,
    tour: TourState,
    canUpload: Boolean,
    release: MutableState<Release?>,
) {
    // The title takes weight 1, so the tour, notification and avatar buttons keep their width and
    // a long name is cut instead.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // first of model.team() supplies the heading. When there is no team pair the heading falls
        // back to "Vistilla". It is wrapped in AnnotatedString, so it is never translated.
        Text(
            AnnotatedString(model.team()?.first?.name ?: "Vistilla"),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.headlineSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The tour scrolls to the top first, so its first spots are on screen; the steps for
        // uploading and the update are there only when those are.
        TourButton(onClick = {
            scope.launch {
                // This runs inside the launched coroutine, before tour.start, so the start call
                // waits until TourStarter's start has returned.
                TourStarter(grid).start()
                // listOfNotNull drops the conditional steps that are null. A viewer with no
                // pending release gets 5 steps, and an uploader with a release gets 7. canUpload
                // and release.value are read when the button is tapped.
                tour.start(
                    listOfNotNull(
                        TourStep("Search", "Find a recording by its title or by what is said in it.", Icons.Rounded.Search, "search"),
                        TourStep("Filters", "Your own recordings, all of the channel's, or one collection. New makes a collection.", Icons.Rounded.FilterList, "filters"),
                        TourStep("Sort and layout", "Order the recordings, and show them as small cards, large cards or a list.", Icons.Rounded.ViewAgenda, "layout"),
                        TourStep("Recordings", "Tap one to watch it; ⋮ renames it, changes its picture, moves or deletes it.", Icons.Rounded.PlayCircle, "videos"),
                        if (canUpload) TourStep("Make a recording", "Record your screen or camera, or upload a video from this phone.", Icons.Rounded.Videocam, "make") else null,
                        if (release.value != null) TourStep("Update", "A newer version of the app is ready to install.", Icons.Rounded.SystemUpdate, "update") else null,
                        tourAgainStep,
                    ),
                )
            }
        })
        IconButton(onClick = openNotifications) {
            // A missing me counts as 0 unread, and the badge shows only for a count above 0.
            val unread = me?.unread ?: 0
            // The count is passed as a String, so it also goes through tr.
            BadgedBox(badge = { if (unread > 0) Badge { Text("$unread") } }) {
                Icon(Icons.Rounded.Notifications, contentDescription = "Notifications")
            }
        }
        IconButton(onClick = openSettings) {
            // Without a signed-in user the button stays empty but still opens settings.
            me?.user?.let { Avatar(it.name, it.avatarHue, it.avatarUrl, size = 32.dp) }
        }
    }
}

/** Looks like a search field; opens the search screen. */
@Composable
internal fun LibrarySearchField(openSearch: () -> Unit, modifier: Modifier = Modifier) {
    // RoundedCornerShape(50) means 50 percent, which rounds both ends fully into a pill. Tapping
    // anywhere on the surface calls openSearch.
    Surface(
        onClick = openSearch,
        modifier = modifier.tourSpot("search"),
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(Icons.Rounded.Search, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            // This is a fixed, translated label, not an input. Typing happens on the search
            // screen.
            Text("Search recordings", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** The channel's name and its filters: mine, all, each collection, and a new collection. */
@Composable
internal fun LibraryTeamAndMyRow(
    team: Team?,
    filter: MutableState<Filter>,
    collections: MutableState<List<Collection>>,
    naming: MutableState<Boolean>,
) {
    // Keyed on the holder, so every chip gets the same lambda until a different MutableState is
    // passed in.
    val select = remember(filter) { { f: Filter -> filter.value = f } }
    // The list is typed as List<Any?> for the key and content-type helpers, and the key lambda
    // casts each entry back to Collection.
    val items: List<Any?> = collections.value
    Column(Modifier.tourSpot("filters"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        team?.let { Text(AnnotatedString("# ${it.name}"), style = MaterialTheme.typography.titleMedium) }
        // The FilterRow* items are called, not handed on: the Compose compiler gives a class
        // that implements a composable function type no working generic invoke.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The fixed chips have the keys "mine", "all" and "new". Collection keys get a "c"
            // prefix, so a collection whose id is "new" gets the key "cnew" and does not clash.
            item(key = "mine") { FilterRowMineItem(filter.value, select)(this) }
            item(key = "all") { FilterRowAllItem(filter.value, select)(this) }
            // Each collection gets one chip, and all of them read filter.value and write through
            // select, like the two fixed chips.
            items(
                count = items.size,
                key = FilterRowItemKey({ "c${(it as Collection).id}" }, items),
                contentType = FilterRowItemContentType(FilterRowNullContentType, items),
                itemContent = { FilterRowCollectionItem(items, filter.value, select)(this, it) },
            )
            // The chip only sets naming. LibraryScreen then shows the New collection dialog while
            // naming is true and a team is known.
            item(key = "new") { FilterRowAddChip { naming.value = true }(this) }
        }
    }
}

/** The open collection; closing it goes back to All. */
@Composable
internal fun LibraryOpenCollectionRow(open: Filter.In, filter: MutableState<Filter>) {
    // The chip is always drawn as selected. A tap anywhere on it, not only on the close icon, sets
    // the filter back to All.
    InputChip(
        selected = true,
        onClick = { filter.value = Filter.All },
        label = { Text(AnnotatedString(open.collection.name)) },
        leadingIcon = { Icon(Icons.Rounded.Folder, contentDescription = null) },
        trailingIcon = { Icon(Icons.Rounded.Close, contentDescription = "Close the collection") },
    )
}

/**
 * A newer build offered by the server, with its notes in the app's language. [updating] is below
 * zero until Install is tapped, then the download's progress.
 */
@Composable
internal fun LibraryReleaseBanner(
    release: Release,
    scope: CoroutineScope,
    app: VistillaApp,
    updating: MutableState<Float>,
    error: MutableState<String?>,
) {
    // Collecting the language makes the banner recompose and swap its notes when the language
    // changes.
    val arabic = I18n.lang.collectAsState().value == "ar"
    GlassCard(Modifier.fillMaxWidth().tourSpot("update")) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Version ${release.name} is ready", style = MaterialTheme.typography.titleMedium)
            // The Arabic notes are used only when Arabic is active and they are not blank.
            // Otherwise the default notes show. If both are blank, no notes line appears.
            val notes = if (arabic && release.notesAr.isNotBlank()) release.notesAr else release.notes
            if (notes.isNotBlank()) Text(AnnotatedString(notes), style = MaterialTheme.typography.bodyMedium)
            // The progress bar replaces the button whenever updating is 0 or more. The lambda
            // reads the value at draw time, so each progress write moves the bar.
            if (updating.value >= 0f) {
                LinearProgressIndicator(progress = { updating.value }, modifier = Modifier.fillMaxWidth())
            } else {
                Button(onClick = {
                    scope.launch {
                        // Setting 0 before the install starts makes the bar replace the button at
                        // once, which also prevents a second tap.
                        updating.value = 0f
                        // runCatching keeps a thrown failure inside this coroutine and shows its
                        // message through error.
                        runCatching { app.updates.install { updating.value = it } }
                            .onFailure { error.value = it.message }
                        // The value goes back below zero after success and after failure alike, so
                        // the Install button comes back in both cases.
                        updating.value = -1f
                    }
                }) { Text("Install") }
            }
        }
    }
}

/** What an empty channel shows; those who may upload get the way to record. */
@Composable
internal fun LibraryEmptyHint(canUpload: Boolean, openRecord: () -> Unit, modifier: Modifier = Modifier) {
    // The hint is centred, with the optional Record button under the empty-state text.
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // The subtitle changes with canUpload, so viewers are not told to record.
        EmptyState(
            Icons.Rounded.VideoLibrary,
            "No recordings yet",
            if (canUpload) "Record your screen or camera, or upload a video from this phone." else "Recordings made in this channel show up here.",
        )
        // The button is only present for those who may upload, and it opens the same record screen
        // as the upload buttons.
        if (canUpload) Button(onClick = openRecord) { Text("Record") }
    }
}
