/*
 * Renders a team's member list inside a caller's Column: a header with a member count, an optional
 * error line, then one row per member showing avatar, name, email, role and join time. The members
 * and error states are shared MutableState values, so the content redraws when they change
 * elsewhere. A member row can offer a button that only writes an Ask into the shared asking state;
 * the removal call is carried inside that Ask as its last argument. Leaving yourself uses
 * removeMemberAndReload with reloadMe, while removing someone else uses removeMemberAndLoad with
 * the members and error states.
 */
package com.mimelio.vistilla.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Me
import com.mimelio.vistilla.data.Team
import com.mimelio.vistilla.data.TeamMember
import com.mimelio.vistilla.ui.components.Avatar
import com.mimelio.vistilla.ui.components.SectionLabel
import com.mimelio.vistilla.ui.i18n.Text
import com.mimelio.vistilla.util.relativeTime

internal class PeopleCardContent(
    private val members: MutableState<List<TeamMember>?>,
    private val error: MutableState<String?>,
    private val me: Me,
    private val canManage: Boolean,
    private val api: Api,
    private val team: Team,
    private val reloadMe: () -> Unit,
    private val asking: MutableState<Ask?>,
) {

    /**
     * Declared as a ColumnScope extension operator, so a caller invokes the instance from within a
     * Column's content block.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionLabel("People", modifier = Modifier.weight(1f))
            // A null list means nothing is loaded yet, so only the label shows; with 1 member the
            // count reads "1 person", with 3 it reads "3 people".
            members.value?.let { loaded ->
                val label = "${loaded.size} ${if (loaded.size == 1) "person" else "people"}"
                Text(
                    label,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        error.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }

        // A null list is treated like an empty one, so no member rows are drawn.
        val list = members.value
        // Owners are counted once over the whole list before the loop, so every row's last-owner
        // check sees the team total; with two owners neither is the last one, with one owner that
        // member gets no button.
        val ownerCount = list.orEmpty().count { it.role == "owner" }

        list.orEmpty().forEach { m ->
            val isSelf = m.id == me.user.id
            // The only remaining owner can neither leave nor be removed.
            val isLastOwner = m.role == "owner" && ownerCount == 1
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(m.name, hue = m.avatarHue, imageUrl = m.avatarUrl, size = 40.dp)
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            AnnotatedString(m.name),
                            style = MaterialTheme.typography.titleSmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                        // The "you" tag appears only on the row whose id equals the signed-in
                        // user's id.
                        if (isSelf) { Spacer(Modifier.width(6.dp)); Tag("you") }
                    }
                    Text(
                        m.email,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // Only the role's first character is uppercased, so "admin" shows as "Admin ·
                    // joined …".
                    Text(
                        "${m.role.replaceFirstChar { it.uppercase() }} · joined ${relativeTime(m.joinedAt)}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                // A viewer without manage rights sees a button only on their own row, and nobody
                // sees one on the sole owner's row.
                if ((canManage || isSelf) && !isLastOwner) {
                    // The lambda is rebuilt whenever one of these keys changes, so it never
                    // captures a stale member or team.
                    val onAction = remember(isSelf, api, team, m, reloadMe, members) {
                        {
                            // Clicking removes nothing by itself; it replaces any pending Ask with
                            // one whose trailing lambda performs the removal.
                            asking.value = if (isSelf) {
                                Ask(
                                    "Leave this channel?",
                                    "You lose access to its recordings.",
                                    "Leave",
                                ) { removeMemberAndReload(api = api, team = team, member = m, reloadMe = reloadMe) }
                            } else {
                                // Unlike leaving, removing someone else passes the members and
                                // error states instead of reloadMe.
                                Ask(
                                    "Remove ${m.name} from this channel?",
                                    "They lose access to its recordings.",
                                    "Remove",
                                ) { removeMemberAndLoad(api = api, team = team, member = m, members = members, error = error) }
                            }
                        }
                    }
                    IconButton(onClick = onAction) {
                        // The icon is chosen by whether the row is the signed-in user.
                        memberRemoveIcon(isMe = isSelf, member = m)
                    }
                }
            }
        }
    }
}
