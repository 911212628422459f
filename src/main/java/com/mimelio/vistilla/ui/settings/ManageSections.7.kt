package com.mimelio.vistilla.ui.settings

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.data.AiSettings
import com.mimelio.vistilla.data.Collection
import com.mimelio.vistilla.data.Invite
import com.mimelio.vistilla.data.Org
import com.mimelio.vistilla.data.Team
import com.mimelio.vistilla.data.TeamMember
import com.mimelio.vistilla.ui.i18n.Text
import kotlinx.coroutines.launch

/**
 * Confirmation dialog for a pending [Ask]. Confirming closes the dialog and runs the ask in the
 * composition's coroutine scope, reporting errors through [failed]; nothing is shown for a null ask.
 */
@Composable
private fun AskDialog(ask: Ask?, close: () -> Unit, failed: (String) -> Unit) {
    // The scope is remembered before the null check so it stays in the composition after close()
    // clears the ask; remembered below the return, it would leave the composition and cancel the
    // ask just launched.
    val scope = rememberCoroutineScope()
    // A null ask means nothing is pending, so no dialog is drawn.
    if (ask == null) return
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            TextButton(onClick = { close(); scope.launch { runAsk(ask, failed) } }) {
                // Head2 asks show the shared "select" label on the confirm button instead of their
                // own cta.
                val s = LocalStrings.current; Text(if (ask is Ask.Head2) s.select else ask.cta)
            }
        },
        dismissButton = { TextButton(onClick = close) { Text(LocalStrings.current.cancel) } },
        title = { Text(ask.title) },
        text = { Text(ask.body) }, shape = RoundedCornerShape(28.dp),
    )
}

/* ── State setters used by the section cards ────────────────────────────── */

private fun setPeople(state: MutableState<List<TeamMember>>, list: List<TeamMember>) { state.value = list }

private fun setPeopleFilter(state: MutableState<String>, s: String) { state.value = s }

/**
 * Each setter replaces the whole value, so composables reading this state recompose; null clears
 * the pending confirmation.
 */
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
