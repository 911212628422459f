/*
 * Holds everything the settings screen needs as one composable value. Invoking it draws a glow
 * background and renders SettingsBody, built from the same fields.
 */
package com.mimelio.vistilla.ui.settings

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Me
import com.mimelio.vistilla.data.Org
import com.mimelio.vistilla.data.Team
import com.mimelio.vistilla.ui.AppModel
import com.mimelio.vistilla.ui.components.GlowBackground
import com.mimelio.vistilla.ui.components.TourState
import kotlinx.coroutines.CoroutineScope

/**
 * As a data class, equality compares every field, so the lambdas, launcher and states only match
 * when the instances themselves compare equal.
 */
data class SettingsScreenBody(
    val me: Me,
    val team: Team,
    val model: AppModel,
    val org: Org,
    val api: Api,
    val context: Context,
    val onSignedOut: () -> Unit,
    val onBack: () -> Unit,
    val tour: TourState,
    val photo: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    val scope: CoroutineScope,
    val renaming: MutableState<Boolean>,
    val note: MutableState<String?>,
    val onOpenNameDialog: () -> Unit,
    val avatarBust: String?,
    val onStartTour: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Arguments are passed by position, so their order must match SettingsBody's parameters.
        // Content() then runs with SettingsBody as its receiver.
        GlowBackground { with(SettingsBody(me, team, model, org, api, context, onSignedOut, onBack, tour, photo, scope, renaming, note, onOpenNameDialog, avatarBust, onStartTour)) { Content() } }
    }
}
