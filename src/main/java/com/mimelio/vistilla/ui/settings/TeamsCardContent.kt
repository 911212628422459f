/*
 * Draws the account's teams as a list inside a Column: each `Org` gets a header with its initial,
 * name, role and channel count, and below it each of its `Team`s as a selectable channel row. The
 * class keeps no state of its own. It reads `me`, `openTeam` and `error`, and acts only by calling
 * `onSelect` with a channel id or by writing into the `MutableState` holders it was handed:
 * `asking`, `renaming`, `addingIn` and `startingTeam`. No delete runs from a click: each delete
 * button stores an `Ask` whose `then` lambda builds and invokes the delete action, so nothing is
 * removed until whoever shows that `Ask` calls `then`. After a delete, `onChanged` is passed along
 * to the action.
 */
package com.mimelio.vistilla.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Tag
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Me
import com.mimelio.vistilla.data.Org
import com.mimelio.vistilla.data.Team
import com.mimelio.vistilla.ui.components.SectionLabel
import com.mimelio.vistilla.ui.i18n.Text
import com.mimelio.vistilla.ui.theme.ACCENTS
import com.mimelio.vistilla.ui.theme.Teal

/**
 * The "Your teams" card content: every team the account belongs to with its
 * channels, the open channel ticked. Rename, delete and add controls appear
 * according to the team and channel roles. Rendered inside a GlassCard.
 */
class TeamsCardContent(
    private val me: Me,
    private val error: MutableState<String?>,
    private val api: Api,
    private val onChanged: () -> Unit,
    private val asking: MutableState<Ask?>,
    private val openTeam: Team,
    private val onSelect: (String) -> Unit,
    private val renaming: MutableState<Team?>,
    private val addingIn: MutableState<Org?>,
    private val startingTeam: MutableState<Boolean>,
) {
    /**
     * `Content` is an extension on `ColumnScope`, so it can only be called inside a Column, and
     * its label, message, headers and rows stack vertically there. It reads `error.value` during
     * composition, so setting that state elsewhere makes the message appear or disappear on the
     * next recomposition.
     */
    @Composable
    fun ColumnScope.Content() {
        SectionLabel("Your teams")
        // The message shows only while `error` is non-null; nothing in this class clears it.
        error.value?.let { msg ->
            Text(
                msg,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
        // The index is used only to choose a divider or a spacer before each team. With an empty
        // `orgs` list the loop draws nothing, and the "New team" button below is hidden as well,
        // because `any` on an empty list is false.
        me.orgs.forEachIndexed { i, org ->
            // A divider between teams, a spacer before the first one.
            if (i > 0) {
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = 10.dp),
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f),
                )
            } else {
                Spacer(Modifier.height(10.dp))
            }
            // Team header.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // When the accent lookup yields null, `Teal` is used, so every header still gets a
                // coloured badge.
                val accent = ACCENTS[org.accent]?.solid ?: Teal
                Box(
                    Modifier
                        .size(34.dp)
                        .clip(RoundedCornerShape(11.dp))
                        .background(accent),
                    contentAlignment = Alignment.Center,
                ) {
                    // The badge shows the first character of the name, upper-cased, so "design"
                    // gives "D". An empty name gives an empty badge rather than an error, because
                    // `take(1)` never throws.
                    Text(
                        org.name.take(1).uppercase(),
                        color = Color.White,
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        AnnotatedString(org.name),
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Only the first character is upper-cased, so "owner" becomes "Owner"; an
                    // empty role stays empty.
                    val role = org.role.replaceFirstChar { it.uppercase() }
                    val channels = org.teams.size
                    // The noun follows the count: 1 gives "Owner · 1 channel", while 0 or 3 give
                    // "… 0 channels" or "… 3 channels".
                    Text(
                        "$role · $channels ${if (channels == 1) "channel" else "channels"}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // A team owner can delete the team while the account has another one.
                if (org.role == "owner" && me.orgs.size > 1) {
                    // This click only fills `asking` with the confirmation text; the team is
                    // deleted only if its `then` is later invoked. The `size > 1` check keeps the
                    // account from deleting its last team.
                    IconButton(onClick = {
                        asking.value = Ask(
                            title = "Delete the team ${org.name}?",
                            body = "All its channels, recordings, collections, members " +
                                "and invitations are deleted with it. This cannot be undone.",
                            confirm = "Delete team",
                            then = { TeamsCardDeleteTeam(api, org, onChanged)() },
                        )
                    }) { TeamsCardDeleteTeamIcon(org) }
                }
            }
            Spacer(Modifier.height(4.dp))
            // A row counts as open when its id equals `openTeam.id`; matching is by id, not by
            // object identity.
            org.teams.forEach { team ->
                val isOpen = team.id == openTeam.id
                // Show the delete affordance only when the channel can be deleted.
                val canDeleteTeam = (org.role == "owner" || org.role == "admin" || team.role == "owner")
                    && org.teams.size > 1
                // A channel can be deleted by a team owner or admin, or by the channel's own
                // owner, but only while its team has more than one channel. For example, a channel
                // owner in a team with a single channel gets no delete button.
                val rowBg = if (isOpen) {
                    MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.6f)
                } else {
                    Color.Transparent
                }
                // Modifier order matters here. The outer start padding of 22dp sits outside the
                // clip, so the indent is not highlighted. `clickable` comes after `clip`, so the
                // ripple follows the rounded shape. The inner padding insets the content within
                // the highlight. A click on the whole row calls `onSelect`, even for the channel
                // that is already open.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 22.dp, top = 2.dp, bottom = 2.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(rowBg)
                        .clickable { onSelect(team.id) }
                        .padding(start = 10.dp, end = 2.dp, top = 2.dp, bottom = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Rounded.Tag,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        AnnotatedString(team.name),
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = if (isOpen) FontWeight.SemiBold else null,
                    )
                    // The tick marks the open channel only.
                    if (isOpen) {
                        Icon(
                            Icons.Rounded.Check,
                            contentDescription = "Managed below",
                            modifier = Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    }
                    // Channel owners and admins can rename the channel.
                    if (team.role == "owner" || team.role == "admin") {
                        // Tapping only records which channel to rename in `renaming`; nothing else
                        // happens here.
                        IconButton(onClick = { renaming.value = team }) { TeamsCardRenameChannelIcon(team) }
                    }
                    if (canDeleteTeam) {
                        IconButton(onClick = {
                            asking.value = Ask(
                                title = "Delete the channel ${team.name}?",
                                body = "Its recordings, collections, members and " +
                                    "invitations are deleted with it. This cannot be undone.",
                                confirm = "Delete channel",
                                then = { TeamsCardDeleteChannel(api, team, onChanged)() },
                            )
                        }) { TeamsCardDeleteChannelIcon(team) }
                    } else {
                        // When there is no delete button, this 48dp spacer takes its place, which
                        // matches an icon button's touch target. That keeps channel names and
                        // ticks aligned with rows that do show delete.
                        Spacer(Modifier.size(48.dp))
                    }
                }
            }
            // Team owners and admins can add a channel to this team.
            if (org.role == "owner" || org.role == "admin") {
                // Tapping stores the target team in `addingIn`; the team owner or admin check
                // above decides whether the button appears at all.
                TextButton(
                    onClick = { addingIn.value = org },
                    modifier = Modifier.padding(start = 22.dp),
                ) { addInOrgLabel() }
            }
        }

        // Offer starting a new team when the account is more than a viewer in some team.
        if (me.orgs.any { it.role != "viewer" }) {
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 10.dp),
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f),
            )
            // This only sets `startingTeam` to true and never resets it, so clearing the flag is
            // left to whoever reads it. An account that is a viewer in every team does not see
            // this button.
            OutlinedButton(
                onClick = { startingTeam.value = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(16.dp),
            ) { startTeamLabel() }
        }
    }
}

/** The label of the button that adds a channel to a team. */
@Composable
private fun addInOrgLabel() = Text("New channel")

/** The label of the button that starts a new team. */
@Composable
private fun startTeamLabel() = Text("New team")
