/*
 * Holds the app-wide sign-in state, selected team and theme for the UI as state flows, with team
 * and theme persisted in a private shared-preferences file. Creating the model starts refresh,
 * which moves the session from Checking to SignedIn or SignedOut by asking the API for the current
 * user. If the stored team is not among that user's teams, refresh replaces it. team() resolves
 * the selected id against the signed-in user's orgs, and signOut logs out through the API before
 * marking the session SignedOut.
 */
package com.mimelio.vistilla.ui

import android.content.Context
import android.net.Uri

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.mimelio.vistilla.VistillaApp
import com.mimelio.vistilla.data.ApiException
import com.mimelio.vistilla.data.Me
import com.mimelio.vistilla.data.Org
import com.mimelio.vistilla.data.Team

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AppModel : ViewModel() {
    private val app = VistillaApp.instance
    private val prefs = app.getSharedPreferences("vistilla.settings", Context.MODE_PRIVATE)

    sealed interface Session {
        data object Checking : Session
        data object SignedOut : Session
        data class SignedIn(val me: Me) : Session
    }

    private val _session = MutableStateFlow<Session>(Session.Checking)
    val session: StateFlow<Session> = _session
    /**
     * Restored at construction, so a team chosen earlier survives restarts; it is null when
     * nothing is stored.
     */
    private val _teamId = MutableStateFlow(prefs.getString("team", null))
    val teamId: StateFlow<String?> = _teamId
    private val _theme = MutableStateFlow(prefs.getString("theme", null))
    val theme: StateFlow<String?> = _theme

    /** A shared image URI that is waiting to be handled. */
    val pendingShare = MutableStateFlow<Uri?>(null)

    init {
        refresh()
    }

    fun setTheme(mode: String) {
        _theme.value = mode
        prefs.edit().putString("theme", mode).apply()
    }

    fun refresh(): Job = viewModelScope.launch {
        if (!app.api.signedIn) {
            _session.value = Session.SignedOut
            return@launch
        }
        try {
            val me = app.api.me()
            _session.value = Session.SignedIn(me)
            val teams = me.orgs.flatMap { it.teams }
            // Example: stored "t9" with teams [t1, t2] selects t1; with no teams at all, null is
            // stored.
            if (teams.none { it.id == _teamId.value }) {
                selectTeam(teams.firstOrNull()?.id)
            }
        } catch (e: ApiException) {
            // A 401 ends the session, and any failure of the first check shows sign-in as below.
            if (e.status == 401 || _session.value is Session.Checking) _session.value = Session.SignedOut
            // other API failures keep the current session
        } catch (e: Exception) {
            // Non-API errors never end an existing session; only the first check falls back to
            // SignedOut.
            if (_session.value is Session.Checking) _session.value = Session.SignedOut
        }
    }

    fun selectTeam(id: String?) {
        _teamId.value = id
        prefs.edit().putString("team", id).apply()
    }

    fun team(): Pair<Org, Team>? {
        val me = (session.value as? Session.SignedIn)?.me ?: return null
        for (o in me.orgs) for (t in o.teams) if (t.id == teamId.value) return o to t
        // Fallback: if the first org has no teams this returns null, even when later orgs have
        // teams.
        val o = me.orgs.firstOrNull() ?: return null
        return (o.teams.firstOrNull() ?: return null).let { o to it }
    }

    fun signOut(): Job = viewModelScope.launch {
        app.api.logout()
        // Set only after logout returns without throwing.
        _session.value = Session.SignedOut
    }
}
