/*
 * Draws the scrollable settings screen as one column of cards: a profile card with avatar, name,
 * role and photo actions, then teams, storage, people, invite, AI, collections, docs, language,
 * dark mode, sign-out and a version line. SettingsBody owns no state; the caller supplies the data
 * (me, team, org), the photo picker launcher, the coroutine scope and the shared renaming and note
 * states, and each card reads them or reports back through AppModel and the callbacks. Cards
 * tagged with tourSpot names can be targeted by the guided tour that TourButton starts. Only the
 * storage quota is loaded here, once per org id.
 */
package com.mimelio.vistilla.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Me
import com.mimelio.vistilla.data.Org
import com.mimelio.vistilla.data.Storage
import com.mimelio.vistilla.data.Team
import com.mimelio.vistilla.ui.AppModel
import com.mimelio.vistilla.ui.components.GlassCard
import com.mimelio.vistilla.ui.components.TourButton
import com.mimelio.vistilla.ui.components.TourState
import com.mimelio.vistilla.ui.components.VistillaArtwork
import com.mimelio.vistilla.ui.components.tourSpot
import com.mimelio.vistilla.ui.i18n.LanguageSwitch
import com.mimelio.vistilla.ui.i18n.Text
import com.mimelio.vistilla.ui.library.StorageCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The settings screen body, drawn inside [SettingsScreen]'s glow background. */
internal class SettingsBody(
    private val me: Me, private val team: Team, private val model: AppModel, private val org: Org,
    private val api: Api, private val context: Context,
    private val onSignedOut: () -> Unit, private val onBack: () -> Unit,
    private val tour: TourState,
    private val photo: ManagedActivityResultLauncher<
        PickVisualMediaRequest, Uri?>,
    private val scope: CoroutineScope,
    private val renaming: MutableState<Boolean>,
    private val note: MutableState<String?>,
    private val onOpenNameDialog: () -> Unit,
    private val avatarBust: String?,
    private val onStartTour: () -> Unit,
) {
    /**
     * Content is an extension on BoxScope, so the caller must invoke it inside a Box, such as
     * SettingsScreen's glow background. It reads renaming and note on every recomposition, so a
     * change to either redraws the profile card.
     */
    @Composable
    fun BoxScope.Content() {
        // The modifier order matters: the status and navigation bar insets are applied before
        // verticalScroll, so they stay fixed outside the scrolling area. The 20dp padding comes
        // after it, so it scrolls with the cards.
        Column(
        modifier =
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The weighted Spacer takes all the free width, which keeps the back button at the start
        // and pushes the tour button to the end of the row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            Spacer(Modifier.weight(1f))
            TourButton(onClick = onStartTour)
        }

        // The profile card carries the "profile" tour tag. The note message is drawn at its
        // bottom, under the avatar row.
        GlassCard(Modifier.fillMaxWidth().tourSpot("profile"), padding = 22.dp) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Avatar — tap to choose a new profile photo (falls back to the initial).
                Box(
                    modifier =
                        Modifier
                            .size(52.dp)
                            .clip(CircleShape)
                            .background(
                                MaterialTheme.colorScheme.primary.copy(alpha = 0.14f),
                            )
                            .clickable(enabled = !renaming.value) {
                                // The launcher was registered by the caller, so the picked Uri
                                // goes to the caller's result handler, not to this class.
                                // ImageOnly limits the picker to images. The clickable is disabled
                                // while renaming.value is true, which blocks a second pick while
                                // one is still running.
                                photo.launch(
                                    PickVisualMediaRequest(
                                        ActivityResultContracts.PickVisualMedia.ImageOnly,
                                    ),
                                )
                            },
                    contentAlignment = Alignment.Center,
                ) {
                    // The three branches run in priority order: spinner while renaming, then the
                    // photo, then the initial. For the photo, a non-null avatarBust is appended as
                    // a query, so bust "5" gives api.url(path) + "?5". A new bust value therefore
                    // yields a new URL string for the same path.
                    if (renaming.value) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            strokeWidth = 2.dp,
                        )
                    } else if (me.user.avatarUrl != null) {
                        // avatarUrl goes to api.url as it comes, as Avatar hands it. A 999dp corner
                        // radius keeps the artwork round at the 52dp circle size.
                        VistillaArtwork(
                            url = api.url(me.user.avatarUrl) + (avatarBust?.let { "?$it" } ?: ""),
                            contentDescription = me.user.name,
                            modifier = Modifier.matchParentSize(),
                            contentScale = ContentScale.Crop,
                            cornerRadius = 999.dp,
                            symbol = Icons.Filled.Person,
                        )
                    } else {
                        // Uses the first character of the name, or of the email when the name is
                        // empty. If that string is empty, it shows "?".
                        Text(
                            text = me.user.name.ifEmpty { me.user.email }.firstOrNull()?.uppercase() ?: "?",
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
                // The weight makes this column take the width the avatar and icon buttons leave,
                // so the edit and delete icons stay at the end of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = me.user.name.ifEmpty { me.user.email },
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The email gets its own line only when a non-empty name took the title. With
                    // an empty name, the title already shows the email.
                    if (me.user.name.isNotEmpty()) {
                        Text(
                            text = me.user.email,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // The admin label checks org.role. The invite card further down checks
                    // team.role, so a user can see one without the other.
                    if (org.role == "owner" || org.role == "admin") {
                        Text(
                            text = Text.get("admin"),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
                // Rename, in the name dialog that SettingsScreen draws.
                IconButton(
                    onClick = onOpenNameDialog,
                ) {
                    Icon(
                        Icons.Filled.Edit,
                        contentDescription = Text.get("ui.settings.icd_renaming"),
                    )
                }
                // Remove the photo, offered while there is one.
                if (me.user.avatarUrl != null) {
                    // The delete runs in the caller's scope, not in a composition-bound effect, so
                    // it keeps going after this recomposes. It gets the shared note state, and any
                    // message it stores there shows in the note block below.
                    IconButton(onClick = { scope.launch { DeleteAvatarAction(api, model, note).run() } }) {
                        Icon(Icons.Filled.Delete, contentDescription = "Remove photo")
                    }
                }
            }
            // A null note shows nothing, and a non-null one appears as a small primary-coloured
            // line until the holder clears it.
            note.value?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }

        // Teams — the user's teams; selecting one switches the active team.
        TeamsCard(
            me, team, { model.selectTeam(it) }, { model.refresh() }, Modifier.tourSpot("teams"),
            { RefreshAndJoin(model).run() },
        )

        // Storage — the org quota, reloaded whenever the org changes.
        val storage = remember(org.id) { mutableStateOf<Storage?>(null) }
        // Both the remembered state and this effect are keyed on org.id. Switching orgs resets
        // storage to null and starts a new load, and the old load is cancelled along with its
        // effect.
        LaunchedEffect(org.id) { LoadStorage(api, org, storage).run() }
        // The storage card stays hidden until LoadStorage has put a non-null value into storage,
        // and again whenever the org id changes.
        storage.value?.let {
            StorageCard(it, Modifier.tourSpot("storage"))
        }

        // People — the team's members; `refresh()` reloads after a change.
        PeopleCard(me, team, { model.refresh() }, Modifier.tourSpot("people"))

        // Invite — shown only to owners and admins.
        if (team.role == "owner" || team.role == "admin") {
            // Invite is gated on the team role, not the org role, and its card has no tour tag.
            InviteCard(team)
        }

        // AI & features — the org's AI settings.
        AiCard(org, Modifier.tourSpot("ai"))

        // Collections — the team's collections.
        CollectionsCard(team)

        // Docs — opens the `/docs/` help page with an ACTION_VIEW intent.
        GlassCard(
            Modifier.fillMaxWidth().tourSpot("docs"),
            onClick = {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(api.url("/docs/"))),
                )
            },
        ) {
            // The card's onClick passes the absolute docs URL to startActivity through an
            // ACTION_VIEW intent. Which app opens it is up to the system.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.AutoMirrored.Filled.MenuBook,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    // The weighted column fills the width between the book icon and the trailing
                    // chevron, so long text wraps instead of pushing the chevron out.
                    Text(Text.get("ui.settings.docs"), style = MaterialTheme.typography.titleSmall)
                    Text(
                        Text.get("ui.settings.docs_desc"),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // Language: the app's own, for the whole app.
        GlassCard(Modifier.fillMaxWidth().tourSpot("language")) {
            // This card only holds the title and description text and carries the "language" tour
            // tag. The actual picker is in the next card.
            Text(
                Text.get("ui.settings.language"),
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                Text.get("ui.settings.language_desc"),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // Language — the app UI locale picker.
        GlassCard(Modifier.fillMaxWidth()) {
            // LanguageSwitch takes no arguments here, so the current locale and how a new one is
            // stored are handled inside it.
            LanguageSwitch()
        }

        // Dark mode — the app's theme.
        GlassCard(Modifier.fillMaxWidth()) { with(DarkModeRow(model)) { invoke() } }

        // signOut clears the model's state once the server has answered; the caller navigates away
        // at once, without waiting for it.
        Button(
            onClick = {
                model.signOut()
                onSignedOut()
            },
            modifier = Modifier.fillMaxWidth().height(54.dp).tourSpot("signout"),
            shape = RoundedCornerShape(18.dp),
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                    contentColor = MaterialTheme.colorScheme.onErrorContainer,
                ),
        ) {
            // The button takes the error container colours, which sets sign-out apart from the
            // other settings.
            Text(Text.get("ui.settings.signout"), style = MaterialTheme.typography.titleSmall)
        }

        // align overrides the column's Start alignment for this one line only, which centres the
        // version text.
        Text(
            text = "Vistilla for Android 0.9.20",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
    }
    }
}
