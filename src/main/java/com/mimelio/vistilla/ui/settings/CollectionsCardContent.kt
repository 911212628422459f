/*
 * Shows a team's collections in a settings card: an error line when there is one, a message when
 * the list is empty, then one row per collection with its name, recording count and a delete
 * button or an empty slot. A tap never deletes anything. It fills the caller's askState with an
 * Ask whose then lambda, built by confirmCollectionDelete, calls the API and reloads listState
 * through loadCollections. The caller owns all three MutableStates, so the confirmation and the
 * refreshed list both happen outside this function.
 */
package com.mimelio.vistilla.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Collection
import com.mimelio.vistilla.data.Team
import com.mimelio.vistilla.ui.components.SectionLabel
import com.mimelio.vistilla.ui.i18n.Text

// Collections of the team. Only those that can be managed get a delete button
// (their recordings stay in the team).
@Composable
internal fun ColumnScope.CollectionsCardContent(
    items: List<Collection>,
    team: Team,
    errorState: MutableState<String?>,
    api: Api,
    listState: MutableState<List<Collection>?>,
    askState: MutableState<Ask?>,
) {
    SectionLabel("Collections")
    // A null error draws nothing, so the label sits directly above the list.
    errorState.value?.let {
        Text(
            it,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
        )
    }
    // For an empty list the forEach below draws no rows, so this message and the rows never appear
    // together.
    if (items.isEmpty()) {
        Text(
            "No collections in # ${team.name}.",
            modifier = Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
    items.forEach { collection ->
        Row(
            modifier = Modifier.padding(top = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Rounded.Folder,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text column all the width left after the icon, spacer and
            // button slot, so long names are cut with an ellipsis instead of pushing the button
            // out of the row.
            Column(Modifier.weight(1f)) {
                Text(
                    AnnotatedString(collection.name),
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Only a count of exactly 1 takes the singular: 1 gives "1 recording", while 0 and
                // 5 give "0 recordings" and "5 recordings".
                Text(
                    "${collection.videoCount} " +
                            if (collection.videoCount == 1) "recording" else "recordings",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // Deleting goes through a confirmation first.
            if (collection.canManage) {
                // The click only builds the Ask, and the suspend deletion runs only when something
                // calls then. Rows that can't be managed get a fixed 48 dp spacer in place of the
                // button.
                IconButton(onClick = {
                    askState.value = Ask(
                        title = "Delete the collection ${collection.name}?",
                        body = "Its recordings stay in # ${team.name}, outside any collection.",
                        confirm = "Delete collection",
                        then = confirmCollectionDelete(api, collection, team, listState)
                    )
                }) { CollectionDeleteIcon(collection) }
            } else Spacer(Modifier.size(48.dp))
        }
    }
}

/** The delete a confirmed [Ask] runs: the collection goes, then the team's list is loaded again. */
internal fun confirmCollectionDelete(
    api: Api,
    collection: Collection,
    team: Team,
    listState: MutableState<List<Collection>?>,
): suspend () -> Unit = {
    api.deleteCollection(collection.id)
    loadCollections(api, team, listState)
}

/**
 * The description names the collection, so the delete button of each row can be told apart by
 * accessibility services.
 */
@Composable
private fun CollectionDeleteIcon(collection: Collection) {
    Icon(
        Icons.Rounded.DeleteOutline,
        contentDescription = "Delete the collection ${collection.name}",
        tint = MaterialTheme.colorScheme.error,
    )
}
