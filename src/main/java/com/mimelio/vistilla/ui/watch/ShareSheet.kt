package com.mimelio.vistilla.ui.watch

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.VistillaApp
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Share
import com.mimelio.vistilla.ui.i18n.Text

/** The owner's share sheet: the public link, then invitations by email with who watched. */
@Composable
fun ShareSheet(videoId: String, title: String, onDismiss: () -> Unit) {
    val api = VistillaApp.instance.api
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // null until the first load, which keeps the public-link switch disabled until then.
    val shares = remember { mutableStateOf<List<Share>?>(null) }
    val busy = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf<String?>(null) }
    val emails = remember { mutableStateOf("") }
    LaunchedEffect(videoId) { shareSheetLoad(api, videoId, shares) }
    // The public link is the live share made for no one in particular; invitations carry an email.
    val publicShare = shares.value?.firstOrNull { it.recipientEmail == null && it.revokedAt == null }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 20.dp, bottom = 28.dp)) {
            Text("Share", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(16.dp))
            ShareSheetContent(publicShare, scope, api, videoId, shares, busy, context, title, note)
            HorizontalDivider(Modifier.padding(vertical = 18.dp))
            shareSheetInviteContent(api, videoId, scope, emails, busy, note, shares)
            note.value?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/** Loads the video's shares; a failed load keeps what was there. */
internal suspend fun shareSheetLoad(api: Api, videoId: String, shares: MutableState<List<Share>?>) {
    shares.value = runCatching { api.shares(videoId) }.getOrNull() ?: shares.value
}
