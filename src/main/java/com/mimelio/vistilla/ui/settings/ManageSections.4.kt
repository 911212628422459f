package com.mimelio.vistilla.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.mimelio.vistilla.VistillaApp
import com.mimelio.vistilla.data.Collection
import com.mimelio.vistilla.data.Team
import com.mimelio.vistilla.ui.components.GlassCard

/** The books a [Team] shares. Shows nothing until the first load has finished. */
@Composable
fun CollectionsCard(team: Team, modifier: Modifier = Modifier) {
    val api = VistillaApp.instance.api
    // Keyed on the team id, so switching teams drops the old books and hides the card until the
    // new team's first load.
    var list by remember(team.id) { mutableStateOf<List<Collection>?>(null) }
    var ask by remember { mutableStateOf<Ask?>(null) }
    var failure by remember { mutableStateOf<String?>(null) }

    // A failed load keeps the list already shown.
    suspend fun load() {
        list = runCatching { api.collections(team.id) }.getOrNull() ?: list
    }

    // Runs again whenever the team id changes, cancelling any load still in flight.
    LaunchedEffect(team.id) { load() }

    // Returns before the card and the dialog are drawn while the first load is pending.
    val collections = list ?: return
    GlassCard(modifier = modifier.fillMaxWidth()) {
        Text(text = team.name, style = MaterialTheme.typography.titleSmall)
        failure?.let { Text(text = it, color = MaterialTheme.colorScheme.error) }
        for (collection in collections) {
            TextButton(onClick = { ask = Ask.Rename(collection) }) {
                Text(collection.name)
            }
        }
    }
    AskDialog(ask = ask, close = { ask = null }, failed = { failure = it })
}
