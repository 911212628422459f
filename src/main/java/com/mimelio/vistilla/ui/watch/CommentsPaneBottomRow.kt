/*
 * Draws the comment composer at the bottom of the comments pane, keeping no state of its own:
 * every control reads and writes MutableState holders owned by the caller, so changes show up
 * there on the next recomposition. The top row shows either the reply target or a moment chip,
 * then any error and a close button. Below it sits a strip of picked pictures, then the input row
 * with the text field, picture picker, optional video button and send button. Sending trims the
 * text, sets busy and launches submitComment on the caller's scope with the same state holders.
 */
package com.mimelio.vistilla.ui.watch

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.FilterChip
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.mimelio.vistilla.data.Api
import com.mimelio.vistilla.data.Comment
import com.mimelio.vistilla.ui.i18n.Text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Comment writer: reply label or moment chip, picked pictures and the input row.
@Composable
fun CommentsPaneBottomRow(replyTo: MutableState<Comment?>, atMoment: MutableState<Boolean>, position: Long, error: MutableState<String?>, writing: MutableState<Boolean>, pictures: MutableState<List<Uri>>, focus: FocusRequester, pickPictures: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>, teamId: String?, scope: CoroutineScope, context: Context, api: Api, videoId: String, reload: () -> Unit, text: MutableState<String>, filmingAt: MutableState<Long?>, filming: MutableState<Boolean>, busy: MutableState<Boolean>) {
        Column(modifier = Modifier.navigationBarsPadding().padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val to = replyTo.value
                // The moment chip is hidden while a reply target is set, but atMoment keeps its
                // value and is still passed to submitComment.
                if (to != null) {
                    // The lambda clears replyTo, which brings the moment chip back on the next
                    // recomposition.
                    AssistLabel("Replying to " + to.author.name) { replyTo.value = null }
                }
                else {
                    // The trailing close icon appears only while the chip is selected; a tap
                    // anywhere on the chip flips atMoment.
                    FilterChip(selected = atMoment.value, onClick = { atMoment.value = !atMoment.value }, label = { Text("At this moment") }, trailingIcon = if (atMoment.value) { { Icon(imageVector = Icons.Rounded.Close, contentDescription = null) } } else null, shape = RoundedCornerShape(50))
                }
                // The weighted spacer takes all free width, pushing the error text and close
                // button to the right edge.
                Spacer(modifier = Modifier.weight(1f))
                error.value?.let {
                    Text(text = it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
                }
                // Closing stops writing and drops the reply target, but leaves the typed text,
                // pictures and atMoment as they were.
                IconButton(onClick = {
                    writing.value = false
                    replyTo.value = null
                }) { Icon(imageVector = Icons.Rounded.Close, contentDescription = "Close") }
            }
            // The strip appears only when at least one picture has been picked.
            if (pictures.value.isNotEmpty()) {
                Row(modifier = Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (uri in pictures.value) {
                        Box(modifier = Modifier.size(64.dp).clip(RoundedCornerShape(12.dp))) {
                            AsyncImage(model = uri, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            // List minus removes only the first matching entry, so [a, b, a] minus
                            // a gives [b, a].
                            Box(modifier = Modifier.align(Alignment.TopEnd).padding(3.dp).size(22.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.6f)).clickable(onClick = { pictures.value = pictures.value - uri }), contentAlignment = Alignment.Center) { Icon(imageVector = Icons.Rounded.Close, contentDescription = "Remove this picture", modifier = Modifier.size(14.dp), tint = Color.White) }
                        }
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // maxLines caps how tall the field grows; longer text scrolls inside it.
                // Transparent indicator colours hide the underline so only the rounded shape
                // shows.
                TextField(value = text.value, onValueChange = { text.value = it }, modifier = Modifier.weight(1f).focusRequester(focus), placeholder = { Text("Add a comment") }, maxLines = 4, shape = RoundedCornerShape(22.dp), colors = TextFieldDefaults.colors(focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent))
                // The picker button shows only while fewer than four pictures are held: with three
                // it shows, with four it is hidden.
                if (pictures.value.size < 4) {
                    IconButton(onClick = {
                        pickPictures.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }) { Icon(imageVector = Icons.Rounded.AddPhotoAlternate, contentDescription = "Add a picture") }
                }
                if (teamId != null) {
                    // Stores the current playback position in filmingAt before switching to
                    // filming, and closes the writer so the two modes are not shown together.
                    IconButton(onClick = {
                        filmingAt.value = position
                        filming.value = true
                        writing.value = false
                    }) { Icon(imageVector = Icons.Rounded.Videocam, contentDescription = "Send a video") }
                }
                Spacer(modifier = Modifier.width(4.dp))
                // A send needs trimmed text or at least one picture: "   " with no pictures does
                // nothing, while "   " with one picture sends an empty text.
                FilledIconButton(onClick = {
                    val trimmed = text.value.trim()
                    if ((trimmed.isNotEmpty() || pictures.value.isNotEmpty()) && !busy.value) {
                        // busy is set before the coroutine starts, so a second tap during the same
                        // frame is already ignored. It is handed to submitComment, and further taps
                        // do nothing until it turns false.
                        busy.value = true
                        // The trimmed copy is sent, not text.value. Text, pictures, replyTo and
                        // the other holders are passed as states, so submitComment can change them
                        // after it finishes.
                        scope.launch { submitComment(api, videoId, trimmed, position, reload, pictures, context, replyTo, atMoment, text, error, writing, busy) }
                    }
                }, modifier = Modifier.size(52.dp)) {
                    Icon(imageVector = Icons.Rounded.Send, contentDescription = "Send")
                }
            }
        }
}
