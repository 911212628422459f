/*
 * Builds a comment's row of actions inside a FlowRow: a React button that opens CommentBodyMenu in
 * a dropdown and, only when a reply callback is given, Reply, Resolve or Reopen, and Pin here or
 * Unpin. The picking state is shared by the button, the dropdown and CommentBodyMenu, so any of
 * them can open or close the menu. Server actions run in the supplied scope and then call reload.
 * Resolve and Reopen reload only on success, while Pin here and Unpin reload even after a failure.
 */
package com.mimelio.vistilla.ui.watch

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Reply
import androidx.compose.material.icons.rounded.AddReaction
import androidx.compose.material.icons.rounded.CheckCircleOutline
import androidx.compose.material.icons.rounded.LocationOff
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Comment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A null reply hides every action except React, and mine or canModerate decides who may pin or
 * unpin.
 */
internal class CommentBodyContent(
    private val reply: (() -> Unit)?,
    private val canModerate: Boolean,
    private val comment: Comment,
    private val scope: CoroutineScope,
    private val api: Api,
    private val reload: () -> Unit,
    private val mine: Boolean,
    private val position: Long,
    private val picking: MutableState<Boolean>
) {
    @Composable
    fun FlowRowScope.Content() {
        // The Box anchors the dropdown to the React button so the menu opens beside it.
        Box {
            CommentAction(
                icon = Icons.Rounded.AddReaction,
                label = "React",
                onClick = { picking.value = !picking.value }
            )
            DropdownMenu(
                expanded = picking.value,
                onDismissRequest = { picking.value = false },
                shape = RoundedCornerShape(50)
            ) {
                CommentBodyMenu(
                    scope = scope,
                    api = api,
                    comment = comment,
                    reload = reload,
                    picking = picking
                )
            }
        }

        if (reply != null) {
            CommentAction(
                icon = Icons.AutoMirrored.Rounded.Reply,
                label = "Reply",
                onClick = reply
            )
        }

        // One button covers both states: a null resolvedAt shows Resolve and sends true, and a
        // non-null one shows Reopen and sends false.
        if (reply != null && canModerate) {
            CommentAction(
                icon = if (comment.resolvedAt == null) Icons.Rounded.CheckCircleOutline else Icons.Rounded.Replay,
                label = if (comment.resolvedAt == null) "Resolve" else "Reopen",
                onClick = remember(scope, api, comment, reload) {
                    {
                        // The remember keys include comment, so after a reload the lambda is
                        // rebuilt and reads the new resolvedAt instead of a stale one.
                        scope.launch {
                            // A failed call is caught, and reload() is skipped.
                            runCatching {
                                if (comment.resolvedAt == null) {
                                    api.resolve(comment.id, true)
                                } else {
                                    api.resolve(comment.id, false)
                                }
                            }.onSuccess { reload() }
                        }
                    }
                }
            )
        }

        // Only pinned comments, those with a timecodeMs, offer Unpin, and only to their author or
        // a moderator.
        if (reply != null && comment.timecodeMs != null && (mine || canModerate)) {
            CommentAction(
                icon = Icons.Rounded.LocationOff,
                label = "Unpin",
                onClick = remember(scope, api, comment, reload) {
                    {
                        scope.launch {
                            runCatching { api.unpinMoment(comment.id) }
                            // reload runs even when unpinMoment fails, because runCatching only
                            // swallows the error here.
                            reload()
                        }
                    }
                }
            )
        }

        // timecodeMs must be null here and non-null for Unpin, so at most one of the two buttons
        // shows.
        if (reply != null && comment.timecodeMs == null && (mine || canModerate)) {
            CommentAction(
                icon = Icons.Rounded.Place,
                label = "Pin here",
                onClick = remember(scope, api, comment, position, reload) {
                    {
                        // position is a remember key, so a click pins the latest position: if it
                        // moves from 1000 to 5000, the rebuilt lambda sends 5000.
                        scope.launch {
                            runCatching {
                                api.setMoment(comment.id, position)
                            }
                            reload()
                        }
                    }
                }
            )
        }
    }
}
