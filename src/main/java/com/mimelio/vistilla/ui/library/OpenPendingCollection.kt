package com.mimelio.vistilla.ui.library

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Me
import com.mimelio.vistilla.data.Team
import com.mimelio.vistilla.ui.MainActivity
import com.mimelio.vistilla.ui.i18n.I18n

/**
 * Open a collection asked for from outside the screen. A request that names
 * another of this user's teams is left pending; any other request is cleared,
 * and a collection that is not in the current team, or that this user cannot
 * see, is reported with a toast.
 */
internal suspend fun openPendingCollection(
    team: Team,
    me: Me,
    context: Context,
    asked: State<Pair<String, String>?>,
    api: Api,
    filter: MutableState<Filter>,
) {
    val wanted = asked.value ?: return
    val (teamId, collectionId) = wanted
    // The request names another of this user's teams, which is not the one
    // shown yet; leave it pending until that team is selected.
    val inOtherTeam = teamId != team.id &&
        me.orgs.any { o -> o.teams.any { t -> t.id == teamId } }
    if (inOtherTeam) return
    // Cleared before the lookup, so a missing collection or a failed fetch still uses up the
    // request and it is not retried.
    MainActivity.pendingCollection.value = null
    // The team is in none of this user's orgs, so it can never be selected.
    if (teamId != team.id) {
        Toast.makeText(
            context,
            I18n.tr("That collection is not here, or you cannot see it."),
            Toast.LENGTH_LONG,
        ).show()
        return
    }
    // A failed fetch is treated the same as a collection that is not found.
    val found = runCatching { api.collections(team.id) }
        .getOrNull()?.find { it.id == collectionId }
    if (found != null) filter.value = Filter.In(found)
    else Toast.makeText(
        context,
        I18n.tr("That collection is not here, or you cannot see it."),
        Toast.LENGTH_LONG,
    ).show()
}
