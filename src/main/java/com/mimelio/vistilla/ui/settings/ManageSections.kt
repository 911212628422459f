/*
 * Compose cards for a team's settings screen: its members, email invites, teams and channels,
 * shared collections, and the AI provider that writes transcripts and summaries. Each card fetches
 * its data from the app's Api in a LaunchedEffect keyed on the team or org id and keeps it in
 * remembered MutableState, so changing team restarts the load and drops stale data. Actions that
 * need confirmation are held as an Ask in state, which AskDialog shows and runs on confirm,
 * sending failures back to the card's error holder. The AI card derives a vendor, key and base URL
 * from the loaded AiSettings and saves or tests them through suspend helpers that set a busy flag
 * and write status text.
 */
package com.mimelio.vistilla.ui.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.VistillaApp
import com.mimelio.vistilla.data.AiProvider
import com.mimelio.vistilla.data.AiSettings
import com.mimelio.vistilla.data.AiVendor
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Collection
import com.mimelio.vistilla.data.Invite
import com.mimelio.vistilla.data.Me
import com.mimelio.vistilla.data.Org
import com.mimelio.vistilla.data.Team
import com.mimelio.vistilla.data.TeamMember
import com.mimelio.vistilla.ui.components.GlassCard
import com.mimelio.vistilla.ui.components.SectionLabel
import com.mimelio.vistilla.ui.i18n.Text
import com.mimelio.vistilla.ui.library.NameDialog
import com.mimelio.vistilla.util.relativeTime
import kotlinx.coroutines.launch

/**
 * The member list is keyed on team.id and starts as null, so switching team clears it. The
 * loadError and dialog holders are not keyed, so they outlive a team switch.
 */
@Composable
fun PeopleCard(me: Me, team: Team, reloadMe: () -> Unit, modifier: Modifier = Modifier) {
    val api = VistillaApp.instance.api
    val members = remember(team.id) { mutableStateOf<List<TeamMember>?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val dialog = remember { mutableStateOf<Ask?>(null) }

    // The load runs once per team id. A new id cancels the running load and starts another.
    LaunchedEffect(team.id) { peopleCardLoad(api, team, members, loadError) }

    // Admin rights come from an exact string match on the role. Any other value gives false.
    val canAdmin = team.role == "owner" || team.role == "admin"
    GlassCard(modifier.fillMaxWidth()) {
        // The same dialog holder is passed here and read by AskDialog below. That is how a request
        // set from the content gets shown.
        with(PeopleCardContent(members, loadError, me, canAdmin, api, team, reloadMe, dialog)) { invoke() }
    }
    // Always composed; the dialog itself decides what to show for a null request.
    AskDialog(dialog.value, close = { dialog.value = null }) { loadError.value = it }
}

/** Loads the team's members into [members]. */
suspend fun peopleCardLoad(api: Api, team: Team, members: MutableState<List<TeamMember>?>, loadError: MutableState<String?>) {
    // On success the error is cleared. On failure the member list keeps its previous value and
    // only the message is stored, which can be null if the exception has none.
    runCatching { api.members(team.id) }
        .onSuccess { members.value = it; loadError.value = null }
        .onFailure { loadError.value = it.message }
}

/** Invites people to a team by email and lists the invites still open. */
@Composable
fun InviteCard(team: Team, modifier: Modifier = Modifier) {
    val api = VistillaApp.instance.api
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val email = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Which team's list is shown, so switching team clears it instead of flashing the old one.
    val invites = remember(team.id) { mutableStateOf<List<Invite>?>(null) }
    val ask = remember { mutableStateOf<Ask?>(null) }

    // Invites reload whenever the team id changes. A failed fetch leaves the list as it was.
    LaunchedEffect(team.id) { loadInvites(api, team, invites) }

    GlassCard(modifier.fillMaxWidth()) {
        // The card's coroutine scope is passed in, so sends started from the content run in a
        // scope tied to this card's composition.
        InviteCardContent(scope, api, team, clipboard, invites, email, sending, error, ask)
    }
    // Errors from the dialog appear in the same line as the send outcome.
    AskDialog(ask.value, { ask.value = null }) { error.value = it }
}

/**
 * A failure is swallowed and the current list kept. Before the first success the list stays null.
 */
suspend fun loadInvites(api: Api, team: Team, invites: MutableState<List<Invite>?>) {
    invites.value = runCatching { api.invites(team.id) }.getOrNull() ?: invites.value
}

/**
 * The teams and their channels, with dialogs to rename a channel and to create a channel or a team.
 */
@Composable
fun TeamsCard(
    me: Me,
    open: Team,
    select: (String) -> Unit,
    changed: () -> Unit,
    modifier: Modifier = Modifier,
    created: suspend () -> Unit = { changed() },
) {
    val api = VistillaApp.instance.api
    val scope = rememberCoroutineScope()
    // Each of rename, newChannel and newTeam drives one NameDialog below. Null or false means that
    // dialog is hidden.
    val ask = remember { mutableStateOf<Ask?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val rename = remember { mutableStateOf<Team?>(null) }
    val newChannel = remember { mutableStateOf<Org?>(null) }
    val newTeam = remember { mutableStateOf(false) }

    // The rename dialog is shown while rename holds a team, and its initial text is that team's
    // name.
    rename.value?.let { team ->
        NameDialog(
            title = "Rename channel",
            label = "Channel name",
            initial = team.name,
            action = "Rename",
            onDismiss = { rename.value = null },
            onConfirm = { new ->
                scope.launch {
                    // Cleared before the network call, so the dialog closes at once even when
                    // renameTeam is slow or fails.
                    rename.value = null
                    // The created callback passed here defaults to the caller's changed, unless
                    // TeamsCard was given another one.
                    renameTeam(api, team, new, created, error)
                }
            },
        )
    }

    // Holding an org in newChannel opens the create-channel dialog for that org, titled with its
    // name.
    newChannel.value?.let { org ->
        NameDialog(
            title = "New channel in ${org.name}",
            label = "Channel name",
            action = "Create channel",
            onDismiss = { newChannel.value = null },
            onConfirm = { name ->
                scope.launch {
                    newChannel.value = null
                    // Refresh so the sidebar carries the new channel before
                    // opening it.
                    createTeamChannel(api, org, name, created, select, error)
                }
            },
        )
    }

    // The validate lambda hands each typed name to api.teamNameProblem, so NameDialog can report a
    // problem before confirming.
    if (newTeam.value) {
        NameDialog(
            title = "New team",
            label = "Team name",
            body = "One word, unique across Vistilla. It starts with one channel, General.",
            action = "Create team",
            validate = { api.teamNameProblem(it) },
            onDismiss = { newTeam.value = false },
            onConfirm = { name ->
                scope.launch {
                    newTeam.value = false
                    // TeamsCardCreateTeam is built with its inputs and then invoked at once by the
                    // trailing call, inside the launched coroutine.
                    TeamsCardCreateTeam(api, name, created, select, error)()
                }
            },
        )
    }

    GlassCard(modifier = modifier.fillMaxWidth()) {
        // All dialog holders are passed in, so the content can open the rename, new-channel and
        // new-team dialogs by setting them.
        with(TeamsCardContent(me, error, api, changed, ask, open, select, rename, newChannel, newTeam)) { Content() }
    }

    // Failures from a confirmed action land in the same error holder the team operations use.
    AskDialog(ask = ask.value, close = { ask.value = null }, failed = { error.value = it })
}

/** The books a [Team] shares. Shows nothing until the first load has finished. */
@Composable
fun CollectionsCard(team: Team, modifier: Modifier = Modifier) {
    val api = VistillaApp.instance.api
    // Keyed on team.id, so another team starts from null and the card hides until its own
    // collections arrive.
    val list = remember(team.id) { mutableStateOf<List<Collection>?>(null) }
    val ask = remember { mutableStateOf<Ask?>(null) }
    val failure = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(team.id) { loadCollections(api, team, list) }

    // Returning here skips both the card and AskDialog until the first successful load. If the
    // first load fails, the card stays absent.
    val collections = list.value ?: return
    GlassCard(modifier = modifier.fillMaxWidth()) {
        CollectionsCardContent(collections, team, failure, api, list, ask)
    }
    // A pending ask is only shown once collections have loaded, because of the early return above.
    AskDialog(ask = ask.value, close = { ask.value = null }, failed = { failure.value = it })
}

// A failed load keeps the list already shown.
suspend fun loadCollections(api: Api, team: Team, list: MutableState<List<Collection>?>) {
    list.value = runCatching { api.collections(team.id) }.getOrNull() ?: list.value
}

/** Team-wide AI provider settings; only owners and admins see this card. */
@Composable
fun AiCard(org: Org, modifier: Modifier = Modifier) {
    // Other roles return before anything is composed or remembered, so they see no card at all.
    if (org.role != "owner" && org.role != "admin") return
    val api = VistillaApp.instance.api
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed on org.id, so another org starts without settings until its own load finishes.
    val data = remember(org.id) { mutableStateOf<AiSettings?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // The load runs once per org id and fills either data or loadError.
    LaunchedEffect(org.id) { aiCardLoad(api, org, data, loadError) }

    GlassCard(modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Rounded.AutoAwesome,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(8.dp))
            SectionLabel("Transcripts and summaries")
        }
        Text(
            text = "For the whole team " + org.name + ".",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // A load error is shown under the header, before the check on settings, so it appears even
        // when nothing loaded.
        aiCardLoadError(loadError)?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Until settings exist, only the header and any load error render.
        val settings = aiCardSettings(data) ?: return@GlassCard

        // The summary job is preferred and the transcription job is the fallback. If only
        // transcription is configured, its vendor, base URL, key hint and last result drive the
        // card.
        val summary = settings.summary ?: settings.transcription
        val currentVendor = settings.summary?.vendor ?: settings.transcription?.vendor
        // The custom endpoint is only offered when it is already in use.
        val vendors = settings.vendors.filter { it.id != "custom" || currentVendor == "custom" }
        // With no vendors left, nothing more is drawn. This also guards the vendors.first() call
        // below.
        if (vendors.isEmpty()) return@GlassCard

        // Keyed on settings, so a reload after saving re-derives the choice. The stored vendor is
        // chosen when it is in the list, otherwise the first vendor.
        val selected = remember(settings) {
            mutableStateOf(vendors.firstOrNull { it.id == summary?.vendor } ?: vendors.first())
        }
        // The key field, edit mode, base URL, test result and status are all keyed on settings, so
        // a fresh AiSettings resets them together. The expanded and busy flags are not keyed.
        val apiKey = remember(settings) { mutableStateOf("") }
        val keyEditing = remember(settings) { mutableStateOf(false) }
        val baseUrl = remember(settings) { mutableStateOf(summary?.baseUrl ?: selected.value.baseUrl) }
        val expanded = remember { mutableStateOf(false) }
        val busy = remember { mutableStateOf(false) }
        val testOk = remember(settings) { mutableStateOf<Boolean?>(null) }
        // Building the first status also sets testOk, so the line's color matches it: a stored
        // error gives false (error color), a stored success gives true (primary color). testOk is
        // remembered first, so it exists here.
        val status = remember(settings) {
            val initial = if (summary?.lastError != null) {
                testOk.value = false
                summary.lastError
            } else if (summary?.lastOkAt != null) {
                testOk.value = true
                "Tested " + relativeTime(summary.lastOkAt)
            } else if (summary == null && (settings.summaryFromEnv ?: settings.transcriptionFromEnv) != null) {
                // The !! repeats the non-null check made in the condition just above.
                val fromEnv = (settings.summaryFromEnv ?: settings.transcriptionFromEnv)!!
                "Using " + fromEnv.vendor + " (" + fromEnv.model + "), set by the administrator."
            } else {
                // An empty status hides the status line at the bottom of the card.
                if (summary == null) "Not set up yet." else ""
            }
            mutableStateOf(initial)
        }

        // The saved-key row shows only when the selected vendor is the one stored and the server
        // sent a key hint.
        val hasSavedKey = selected.value.id == currentVendor && summary?.keyHint != null
        val showSaved = hasSavedKey && !keyEditing.value
        // Save is off only when the key is blank, the vendor has a keys link or is the current
        // one, and either the vendor differs or its model equals the stored model. For example,
        // the current vendor with a blank key and an unchanged model is disabled, but a changed
        // model enables it. Another vendor with no keys link and a blank key is enabled.
        val canSave = !(
            apiKey.value.isBlank() &&
                (selected.value.keysUrl != null || selected.value.id == currentVendor) &&
                (selected.value.id != currentVendor || modelFor(summary, selected.value) == summary?.model)
            )

        Spacer(Modifier.height(12.dp))
        Text(
            text = "Provider",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        // The Box lets the dropdown anchor to the selector surface it opens from.
        Box {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .clickable { expanded.value = true },
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
            ) {
                aiCardSelector(selected.value)
            }
            DropdownMenu(
                expanded = expanded.value,
                onDismissRequest = { expanded.value = false },
                shape = RoundedCornerShape(16.dp),
            ) {
                // Picking a vendor in the menu also resets the base URL and, on a real switch, the
                // key field.
                aiCardMenu(vendors, selected, baseUrl, apiKey, keyEditing, expanded)
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "API key",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            // The key link appears only while entering a key and when the vendor provides a
            // keysUrl. It opens that URL with ACTION_VIEW.
            if (!showSaved && selected.value.keysUrl != null) {
                TextButton(onClick = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(selected.value.keysUrl)))
                }) {
                    Text("Get a key")
                }
            }
            // Cancel is offered only while replacing a saved key. It drops the typed text and
            // returns to the saved-key row.
            if (hasSavedKey && keyEditing.value) {
                TextButton(onClick = {
                    apiKey.value = ""
                    keyEditing.value = false
                }) {
                    Text("Cancel")
                }
            }
        }
        // The saved key is never shown, only the hint sent by the server.
        if (showSaved) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(9.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "Saved " + (summary?.keyHint ?: ""),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                TextButton(onClick = { keyEditing.value = true }) {
                    Text("Replace")
                }
            }
        } else {
            // PasswordVisualTransformation masks the key on screen but leaves apiKey.value
            // unchanged.
            OutlinedTextField(
                value = apiKey.value,
                onValueChange = { apiKey.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Paste the API key") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
            )
        }
        // Only the custom vendor shows an editable base URL. The others keep the default their
        // menu entry set.
        if (selected.value.id == "custom") {
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = baseUrl.value,
                onValueChange = { baseUrl.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Base URL") },
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
            )
        }
        Spacer(Modifier.height(10.dp))
        // The label shows the vendor's first summary model, or the stored model when the vendor
        // lists none.
        Text(
            text = "AI model: " + modelLabel(modelFor(summary, selected.value)) +
                " \u00b7 writes transcripts and summaries",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(10.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Choosing a new vendor that has a keys link without typing a key only writes a local
            // hint to status. No request is made.
            Button(
                onClick = {
                    if (selected.value.id != currentVendor && apiKey.value.isBlank() &&
                        selected.value.keysUrl != null
                    ) {
                        testOk.value = false
                        status.value = "Enter a key for " + selected.value.label + "."
                    } else {
                        // Busy is set before launching, so both buttons disable at once.
                        // aiCardSave clears it in its finally block.
                        busy.value = true
                        scope.launch {
                            aiCardSave(
                                api, org, settings, selected.value, summary, baseUrl, apiKey,
                                data, loadError, testOk, status, busy,
                            )
                        }
                    }
                },
                enabled = canSave && !busy.value,
                shape = RoundedCornerShape(16.dp),
            ) {
                Text("Save")
            }
            // Test resets the color to neutral and shows progress while the call runs.
            OutlinedButton(
                onClick = {
                    busy.value = true
                    testOk.value = null
                    status.value = "Calling the provider\u2026"
                    scope.launch { aiCardTest(api, org, testOk, status, busy) }
                },
                enabled = settings.summary != null && !busy.value,
                shape = RoundedCornerShape(16.dp),
            ) {
                Text("Test")
            }
        }
        // The line's color follows testOk: primary for true, error for false, neutral for null.
        if (status.value.isNotEmpty()) {
            Text(
                text = status.value,
                modifier = Modifier.padding(top = 8.dp),
                color = when (testOk.value) {
                    true -> MaterialTheme.colorScheme.primary
                    false -> MaterialTheme.colorScheme.error
                    null -> MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Returns the current value. Reading it during composition recomposes the card when the value
 * changes.
 */
private fun aiCardSettings(state: MutableState<AiSettings?>) = state.value

private fun aiCardLoadError(error: MutableState<String?>) = error.value

/**
 * The error is cleared first. On failure a fixed message is stored and the previous settings are
 * kept.
 */
private suspend fun aiCardLoad(
    api: Api,
    org: Org,
    settings: MutableState<AiSettings?>,
    error: MutableState<String?>,
) {
    error.value = null
    try {
        settings.value = api.aiSettings(org.id)
    } catch (_: Exception) {
        error.value = "Could not load the AI settings."
    }
}

/**
 * The vendor's first summary model wins, and the stored model is used only when the vendor lists
 * none. For example, a vendor with no summary models and a stored model "x" gives "x". With
 * neither, the result is empty.
 */
private fun modelFor(provider: AiProvider?, vendor: AiVendor) =
    vendor.summaryModels.firstOrNull() ?: provider?.model.orEmpty()

/** Vendor identity mark: a rounded monogram tile tinted per vendor. */
@Composable
private fun VendorMark(vendorId: String, size: Int = 42) {
    // Each known vendor id picks a container color, text color and monogram. Any other id gets the
    // generic "AI" tile.
    val (bg, fg, monogram) = when (vendorId) {
        "anthropic" -> Triple(
            MaterialTheme.colorScheme.tertiaryContainer,
            MaterialTheme.colorScheme.onTertiaryContainer,
            "An",
        )
        "openai" -> Triple(MaterialTheme.colorScheme.surfaceContainerHigh, MaterialTheme.colorScheme.onSurface, "OA")
        "groq" -> Triple(MaterialTheme.colorScheme.secondaryContainer, MaterialTheme.colorScheme.onSecondaryContainer, "GQ")
        "gemini" -> Triple(MaterialTheme.colorScheme.primaryContainer, MaterialTheme.colorScheme.onPrimaryContainer, "Gm")
        "custom" -> Triple(MaterialTheme.colorScheme.surfaceContainer, MaterialTheme.colorScheme.onSurface, "•••")
        else -> Triple(MaterialTheme.colorScheme.surfaceContainer, MaterialTheme.colorScheme.onSurface, "AI")
    }
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(bg),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = monogram,
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
            color = fg,
        )
    }
}

/** The dropdown trigger — mark, vendor name, model sub-label, chevron. */
@Composable
private fun aiCardSelector(vendor: AiVendor) {
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VendorMark(vendor.id)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = vendor.label,
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
            )
            Text(
                text = if (vendor.id == "custom") "Your own endpoint" else modelLabel(vendor.summaryModels.firstOrNull().orEmpty()),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Icon(
            imageVector = Icons.Rounded.ExpandMore,
            contentDescription = "Choose the AI provider",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Menu rows — a mark box, bold vendor + secondary model,
 *  a check on the selected row. */
@Composable
private fun aiCardMenu(
    vendors: List<AiVendor>,
    selected: MutableState<AiVendor>,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    keyEditing: MutableState<Boolean>,
    expanded: MutableState<Boolean>,
) {
    // One row per vendor. The selected vendor, compared by id, gets a check mark.
    vendors.forEach { vendor ->
        val active = vendor.id == selected.value.id
        DropdownMenuItem(
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    VendorMark(vendor.id, size = 34)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            vendor.label,
                            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                        )
                        Text(
                            text = if (vendor.id == "custom") "Your own endpoint" else modelLabel(vendor.summaryModels.firstOrNull().orEmpty()),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    if (active) {
                        Icon(
                            imageVector = Icons.Rounded.Check,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
            },
            onClick = {
                val switched = vendor.id != selected.value.id
                selected.value = vendor
                baseUrl.value = vendor.baseUrl
                if (switched) {
                    // Only a real switch clears the key and forces edit mode, so the previous
                    // vendor's saved-key row is not shown for the new one. The base URL is reset
                    // to the vendor default even when the same vendor is picked again.
                    apiKey.value = ""
                    keyEditing.value = true
                }
                expanded.value = false
            },
        )
    }
}

/**
 * Builds the key and model to send, saves the summary job, then reloads the settings. Every branch
 * of the when sends modelFor(summary, selected) as the model. The key is the trimmed text when it
 * is non-empty, null when the vendor changes with no key, and otherwise the untrimmed field value.
 * For example, keeping the same vendor with an empty field sends that empty field text.
 */
private suspend fun aiCardSave(
    api: Api,
    org: Org,
    settings: AiSettings,
    selected: AiVendor,
    summary: AiProvider?,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    data: MutableState<AiSettings?>,
    error: MutableState<String?>,
    testOk: MutableState<Boolean?>,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // The trimmed base URL is sent, and it is also what the when compares with the stored base
        // URL or the vendor default.
        val effectiveBaseUrl = baseUrl.value.trim()
        val key = apiKey.value.trim()
        val (summaryKey, summaryModel) = when {
            selected.id != summary?.vendor && key.isNotEmpty() &&
                (effectiveBaseUrl != (summary?.baseUrl ?: selected.baseUrl)) ->
                key to modelFor(summary, selected)

            selected.id != summary?.vendor && key.isNotEmpty() ->
                key to modelFor(summary, selected)

            selected.id != summary?.vendor ->
                null to modelFor(summary, selected)

            key.isNotEmpty() && effectiveBaseUrl != (summary?.baseUrl ?: selected.baseUrl) ->
                key to modelFor(summary, selected)

            key.isNotEmpty() ->
                key to modelFor(summary, selected)

            effectiveBaseUrl != (summary?.baseUrl ?: selected.baseUrl) ->
                apiKey.value to modelFor(summary, selected)

            else ->
                apiKey.value to modelFor(summary, selected)
        }
        // baseUrl is always sent as the trimmed field value, and only the summary job is saved.
        api.saveAi(
            org.id,
            "summary",
            selected.id,
            summaryModel,
            effectiveBaseUrl,
            summaryKey,
        )
        // The reload gives a new AiSettings, which is the key of the card's remembered state. The
        // card then rebuilds its selection and fields from what the server now holds.
        data.value = api.aiSettings(org.id)
        apiKey.value = ""
        status.value = "Saved, and tested."
        testOk.value = true
        error.value = null
    } catch (caught: Exception) {
        testOk.value = false
        // The message goes to the card's load-error holder, shown in red under the header. It
        // falls back to toString when the exception has no message.
        error.value = caught.message ?: caught.toString()
    } finally {
        busy.value = false
    }
}

/**
 * The ok flag from testAi sets both the color and the status text. Any exception gives false and a
 * fixed message. Busy is cleared in every case.
 */
private suspend fun aiCardTest(
    api: Api,
    org: Org,
    testOk: MutableState<Boolean?>,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val ok = api.testAi(org.id).ok
        testOk.value = ok
        status.value = if (ok) "Works. Summaries will be generated with it." else "The provider did not answer."
    } catch (_: Exception) {
        testOk.value = false
        status.value = "Could not reach the provider."
    } finally {
        busy.value = false
    }
}

/** Loads the org's AI settings into [settings] and clears [error]; on failure stores the message in [error]. */
private suspend fun loadAiCard(api: Api, org: Org, settings: MutableState<AiSettings?>, error: MutableState<String?>) {
    runCatching { api.aiSettings(org.id) }
        .onSuccess { settings.value = it; error.value = null }
        .onFailure { error.value = it.message }
}

/** Transcription model for [v]: null when it can't transcribe, otherwise [model] if it is supported,
 *  else the vendor's first transcription model (falling back to [model] when there is none). */
private fun speechModel(v: AiVendor, model: String) = when {
    !v.canTranscribe -> null
    model in v.transcriptionModels -> model
    else -> v.transcriptionModels.firstOrNull() ?: model
}

/**
 * Splits on hyphens, capitalizes each word and writes "gpt" as "GPT". For example, "fast-chat-v2"
 * becomes "Fast Chat V2".
 */
private fun modelLabel(id: String) =
    id.split("-").joinToString(" ") { w -> if (w == "gpt") "GPT" else w.replaceFirstChar { it.uppercase() } }

/**
 * A percentage of 50 gives fully rounded ends, making a small pill label.
 */
@Composable internal fun Tag(text: String) {
    Surface(shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.primaryContainer) {
        Text(text, Modifier.padding(horizontal = 8.dp, vertical = 1.dp),
            color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Confirmation dialog for a pending [Ask]. Confirming closes the dialog and runs the ask in the
 * composition's coroutine scope, reporting errors through [failed]; nothing is shown for a null ask.
 */
@Composable
private fun AskDialog(ask: Ask?, close: () -> Unit, failed: (String) -> Unit) {
    // The scope is remembered before the null check, so the call order stays the same whether or
    // not an ask is pending. Because AskDialog is always composed by the cards, the scope lives as
    // long as the card, and a confirmed action keeps running after the dialog closes.
    val scope = rememberCoroutineScope()
    if (ask == null) return
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            TextButton(onClick = { close(); scope.launch { runCatching { ask.then() }.onFailure { failed(it.message ?: it.toString()) } } }) {
                Text(ask.confirm)
            }
        },
        dismissButton = { TextButton(onClick = close) { Text("Cancel") } },
        title = { Text(ask.title) },
        text = { Text(ask.body) }, shape = RoundedCornerShape(28.dp),
    )
}

/* ── State setters used by the section cards ────────────────────────────── */

private fun setPeople(state: MutableState<List<TeamMember>>, list: List<TeamMember>) { state.value = list }

/**
 * Each setter only assigns the given value to its state holder. Passing null to an Ask setter
 * makes AskDialog return without showing anything.
 */
private fun setPeopleFilter(state: MutableState<String>, s: String) { state.value = s }

fun setPeopleAsk(state: MutableState<Ask?>, ask: Ask?) { state.value = ask }

fun setInviteInput(state: MutableState<String>, s: String) { state.value = s }

fun setInviteEmail(state: MutableState<String>, s: String) { state.value = s }

private fun setInvites(state: MutableState<List<Invite>>, list: List<Invite>) { state.value = list }

fun setInviteAsk(state: MutableState<Ask?>, ask: Ask?) { state.value = ask }

fun setTeamsAsk(state: MutableState<Ask?>, ask: Ask?) { state.value = ask }

fun setTeamsFilter(state: MutableState<String>, s: String) { state.value = s }

fun setSelectedTeam(state: MutableState<Team?>, team: Team?) { state.value = team }

fun setSelectedOrg(state: MutableState<Org?>, org: Org?) { state.value = org }

private fun setCollections(state: MutableState<List<Collection>>, list: List<Collection>) { state.value = list }

fun setCollectionsAsk(state: MutableState<Ask?>, ask: Ask?) { state.value = ask }

private fun setCollectionsFilter(state: MutableState<String>, s: String) { state.value = s }

private fun setAiSettings(state: MutableState<AiSettings?>, settings: AiSettings?) { state.value = settings }

private fun setAiModel(state: MutableState<String?>, s: String?) { state.value = s }
