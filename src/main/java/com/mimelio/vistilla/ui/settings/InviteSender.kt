/*
 * Sends one invitation for a fixed team and address and reports the outcome through caller-owned
 * states. On success it clears the email field, sets a note and reloads the invite list. On
 * failure the exception message becomes the note.
 */
package com.mimelio.vistilla.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Invite
import com.mimelio.vistilla.data.Team

internal class InviteSender(
    private val api: Api,
    private val team: Team,
    private val to: String,
    private val clipboard: ClipboardManager,
    private val emailState: MutableState<String>,
    private val noteState: MutableState<String?>,
    private val invitesState: MutableState<List<Invite>?>,
    private val sendingState: MutableState<Boolean>,
) {
    // When the invitation was not emailed, its link is copied to the clipboard
    // so it can be sent by hand.
    suspend fun send() {
        runCatching { api.invite(team.id, to) }
            .onSuccess { received ->
                emailState.value = ""
                val note = if (received.emailed) {
                    "Invitation emailed to ${received.invite.email}"
                } else {
                    clipboard.setText(AnnotatedString(received.invite.url))
                    // emailConfigured tells a failed send apart from a setup with no email at all,
                    // and each case gets its own note.
                    if (received.emailConfigured) "The email could not be sent. " +
                            "The link is copied: send it yourself."
                    else "Link copied: send it yourself."
                }
                noteState.value = note
                loadInvites(api, team, invitesState)
            }
            .onFailure { noteState.value = it.message }
        // This runs after either outcome. Nothing in this class sets sendingState to true.
        sendingState.value = false
    }
}
