/*
 * Builds a search screen where one text field drives a debounced, per-team video lookup and an
 * in-memory filter over a fixed list of navigation places. SearchScreen holds the query and
 * fetched results in remembered state. A LaunchedEffect keyed on the query refetches and writes
 * the merged, date-sorted list back into results, which recomposes the list of video rows, an
 * empty-state line and matching places, in that order. VideoRow formats one result, and marked
 * highlights each case-insensitive occurrence of the query in the title or matched text.
 */
package com.mimelio.vistilla.ui.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.FiberManualRecord
import androidx.compose.material.icons.rounded.HelpOutline
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.mimelio.vistilla.VistillaApp
import com.mimelio.vistilla.data.Me
import com.mimelio.vistilla.data.Video
import com.mimelio.vistilla.ui.components.GlassCard
import com.mimelio.vistilla.ui.components.GlowBackground
import com.mimelio.vistilla.ui.i18n.Text
import com.mimelio.vistilla.util.relativeTime
import com.mimelio.vistilla.util.timecode

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

/**
 * App search: one field drives two result flavours. Videos come from every
 * team you belong to, matching titles and, for a non-blank query, transcribed
 * speech and comments. "Places" list the top-level screens with one-tap jumps.
 */
@Composable
fun SearchScreen(
    me: Me,
    onBack: () -> Unit,
    openVideo: (String, Long?) -> Unit,
    openRecord: () -> Unit,
    openSettings: () -> Unit,
    openNotifications: () -> Unit,
    openTour: () -> Unit,
) {
    val api = VistillaApp.instance.api
    var query by remember { mutableStateOf("") }
    // Each found video paired with its team's name.
    var results by remember { mutableStateOf<List<Pair<Video, String?>>?>(null) }
    val focus = remember { FocusRequester() }
    // Asks for keyboard focus once on entering composition; requestFocus throws if the requester
    // is not yet attached to a node, and runCatching makes that a no-op rather than a crash.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    val allTeams = me.orgs.flatMap { it.teams }
    // With one team the name adds nothing, so rows carry null and VideoRow leaves it out.
    val multiTeam = allTeams.size > 1

    // Keyed on query, so each keystroke cancels a block still waiting in delay and starts a new
    // one, which makes the delay a debounce. Results stays null until the first block finishes.
    LaunchedEffect(query) {
        // Debounce only while actively typing; the clear affordance is instant.
        if (query.isNotBlank()) delay(200)
        // The per-team cap applies before merging, then the merged list is capped at 8. Example:
        // three teams and a typed query give at most 18 candidates, and only the 8 newest by
        // createdAt survive.
        val perTeamLimit = if (query.isBlank()) 5 else 6
        results = coroutineScope {
            allTeams.map { team ->
                async {
                    // A failing request for one team yields an empty list for that team only, so
                    // the other teams still contribute.
                    runCatching {
                        val videos = if (query.isBlank()) api.videos(team.id).videos
                        else {
                            // Titles come from the listing call with a query, while spoken words
                            // and comments come from the search call. Title hits are listed first,
                            // so distinctBy keeps the title-hit copy of a video found both ways.
                            val titleHits = api.videos(team.id, query = query).videos
                            val contentHits = api.search(team.id, query)
                            // One video could surface both as a title hit and a content hit.
                            (titleHits + contentHits).distinctBy { it.id }
                        }
                        // take runs in the order the api returned, so which videos a team
                        // contributes is decided before the newest-first sort.
                        videos.take(perTeamLimit).map { it to if (multiTeam) team.name else null }
                    }.getOrElse { emptyList() }
                }
            }.awaitAll()
        }.flatten()
            .sortedByDescending { it.first.createdAt }
            .take(8)
    }

    // Each entry adds keywords beyond its label, so a screen can be found by words it does not
    // display.
    val places = listOf(
        Place("Record a video", "record new capture screen camera", Icons.Rounded.FiberManualRecord, openRecord),
        Place("Library", "library home videos recordings", Icons.Rounded.VideoLibrary, onBack),
        Place("Notifications", "notifications mentions replies inbox", Icons.Rounded.Notifications, openNotifications),
        Place("Settings", "team settings members invite account", Icons.Rounded.Settings, openSettings),
        Place("How Vistilla works", "tour help guide how learn start", Icons.Rounded.HelpOutline, openTour),
    )
    // A place matches when the whole trimmed phrase is one substring of its label plus keywords.
    // Example: "invite" finds Settings, "video" finds Record a video and Library, but "team
    // invite" finds nothing because those words are not adjacent there.
    val q = query.trim().lowercase()
    val matchingPlaces = places.filter {
        q.isEmpty() || (it.label + " " + it.words).lowercase().contains(q)
    }

    GlowBackground {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().imePadding(),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 4.dp, end = 12.dp, top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) {
                    Icon(Icons.Rounded.ArrowBack, contentDescription = "Back")
                }
                TextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.weight(1f).focusRequester(focus),
                    singleLine = true,
                    placeholder = { Text("Search videos and places") },
                    trailingIcon = { if (query.isNotEmpty()) IconButton(onClick = { query = "" }) { Icon(Icons.Rounded.Close, "Clear") } },
                    shape = RoundedCornerShape(50),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
                        unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest.copy(alpha = 0.8f),
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                    ),
                )
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                val r = results
                // Null means no fetch has finished yet, so neither the heading nor the empty-state
                // line shows.
                if (r != null && r.isNotEmpty()) {
                    item {
                        Text(
                            if (query.isBlank()) "Recent videos" else "Videos",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    items(r.size, key = { r[it].first.id }) { c ->
                        val (v, teamName) = r[c]
                        // A content hit opens at its moment; a title hit at the start.
                        VideoRow(v, teamName, query) { openVideo(v.id, v.match?.timecodeMs) }
                    }
                }
                // Only a typed query gets the empty-state line; a blank query with no recent
                // videos shows just the places.
                if (r != null && r.isEmpty() && query.isNotBlank()) {
                    item {
                        Text(
                            "No videos match \"$query\"",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                if (matchingPlaces.isNotEmpty()) {
                    item { Text("Places", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    items(matchingPlaces.size, key = { matchingPlaces[it].label }) { i ->
                        val p = matchingPlaces[i]
                        GlassCard(onClick = p.go, modifier = Modifier.fillMaxWidth()) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                Icon(p.icon, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(22.dp))
                                Text(p.label, style = MaterialTheme.typography.titleSmall)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders the title plus a second line: the matched snippet when the video has a match, otherwise
 * team, duration and age.
 */
@Composable
internal fun VideoRow(
    v: Video,
    teamName: String?,
    query: String,
    onClick: () -> Unit,
) {
    GlassCard(onClick = onClick, modifier = Modifier.fillMaxWidth(), padding = 14.dp) {
        Text(marked(v.title, query), style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        val m = v.match
        val line = if (m != null) {
            buildAnnotatedString {
                withStyle(SpanStyle(color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)) {
                    // Any kind other than "transcript" is labelled as a comment.
                    append(if (m.kind == "transcript") "Said" else "Comment")
                }
                append(m.timecodeMs?.let { " ${timecode(it)} · " } ?: " · ")
                append(marked(m.text, query))
            }
        } else {
            // listOfNotNull drops a null team name, so single-team rows show only duration and
            // relative time.
            buildAnnotatedString { append(listOfNotNull(teamName, timecode(v.durationMs), relativeTime(v.createdAt)).joinToString(" · ")) }
        }
        Text(line, modifier = Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Returns s with each non-overlapping occurrence of term highlighted and the rest unstyled.
 */
@Composable
private fun marked(s: String, term: String): AnnotatedString {
    val hl = SpanStyle(background = MaterialTheme.colorScheme.primary.copy(alpha = 0.22f), fontWeight = FontWeight.SemiBold)
    return buildAnnotatedString {
        // The early return is required: indexOf with an empty term matches at i itself, so i would
        // never advance and the loop would not end.
        if (term.isEmpty()) { append(s); return@buildAnnotatedString }
        // Matching is case-insensitive, char by char in s itself, so the indices fit s (lowercasing
        // a copy can change its length), and the original casing of s is what gets appended.
        var i = 0
        // Example: s = "Demo demo", term = "demo": j = 0 highlights "Demo" and sets i to 4, j = 5
        // appends the space, highlights "demo" and sets i to 9, then the search fails and the
        // empty remainder is appended.
        while (true) {
            val j = s.indexOf(term, i, ignoreCase = true).takeIf { it >= 0 } ?: break
            append(s.substring(i, j))
            withStyle(hl) { append(s.substring(j, j + term.length)) }
            i = j + term.length
        }
        append(s.substring(i))
    }
}
