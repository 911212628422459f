/*
 * Sends invitations for one video, stores a status line or the error message in note, reloads
 * shares, then clears busy, which the caller sets before launching it.
 */
package com.mimelio.vistilla.ui.watch

import androidx.compose.runtime.MutableState
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Share

internal suspend fun sendShareInvites(
    api: Api,
    videoId: String,
    list: List<String>,
    emails: MutableState<String>,
    note: MutableState<String?>,
    shares: MutableState<List<Share>?>,
    busy: MutableState<Boolean>,
) {
    // Emails are cleared only when invite returns, so a failed call keeps the typed text in the
    // field.
    note.value = try {
        val answer = api.invite(videoId, list)
        emails.value = ""
        if (answer.emailConfigured) "Invitations sent"
        else "Links made; email is not set up, so copy them from the website."
    } catch (e: Exception) {
        e.message
    }
    shareSheetLoad(api, videoId, shares)
    busy.value = false
}
