/*
 * Draws the comment composer as a bottom sheet pinned to the bottom of a full-screen, ripple-free
 * backdrop. Tapping the backdrop closes the composer and clears the reply target, while the sheet
 * consumes its own taps so touches inside it never dismiss it. Every parameter is passed unchanged
 * to CommentsPaneBottomRow, the sheet's only content. Because the state arrives as MutableState,
 * writes made down there are seen by the caller that owns it. The sheet rises with the keyboard
 * through imePadding.
 */
package com.mimelio.vistilla.ui.watch

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Comment
import kotlinx.coroutines.CoroutineScope

/**
 * Bottom sheet over a full-screen backdrop. All state is hoisted and handed straight to
 * CommentsPaneBottomRow, so the caller owns it.
 */
@Composable
fun CommentsPaneSurface(
    writing: MutableState<Boolean>,
    replyTo: MutableState<Comment?>,
    atMoment: MutableState<Boolean>,
    position: Long,
    error: MutableState<String?>,
    pictures: MutableState<List<Uri>>,
    focus: FocusRequester,
    pickPictures: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    teamId: String?,
    scope: CoroutineScope,
    context: Context,
    api: Api,
    videoId: String,
    reload: () -> Unit,
    text: MutableState<String>,
    filmingAt: MutableState<Long?>,
    filming: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    // Tapping outside the sheet closes the composer and drops the reply target.
    Box(Modifier.fillMaxSize().clickable(interactionSource = null, indication = null) { writing.value = false; replyTo.value = null }, contentAlignment = Alignment.BottomCenter) {
        // Modifier, shape and color are passed positionally. Only the top corners are rounded
        // because the sheet sits flush against the bottom edge. Elevation comes from the shadow
        // alone, with no tonal tint.
        Surface(
            // Swallows taps so they don't reach the dismissing backdrop.
            Modifier.fillMaxWidth().imePadding().clickable(interactionSource = null, indication = null, onClick = {}),
            RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
            MaterialTheme.colorScheme.surfaceContainerLowest,
            tonalElevation = 0.dp, shadowElevation = 8.dp,
        ) {
            // All arguments are positional, and several share a type, such as the four
            // MutableState<Boolean> values. Reordering them would still compile but would bind the
            // wrong state.
            CommentsPaneBottomRow(replyTo, atMoment, position, error, writing, pictures, focus, pickPictures,
                teamId, scope, context, api, videoId, reload, text, filmingAt, filming, busy)
        }
    }
}
