/*
 * Renders a right-aligned text button as a lazy list row whose tap sets a caller-owned Boolean
 * MutableState to true.
 */
package com.mimelio.vistilla.ui.watch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.mimelio.vistilla.ui.i18n.Text

// The "Again" button row in the transcript list.
internal class AgainButtonItem(private val again: MutableState<Boolean>) {
    @Composable
    fun LazyItemScope.Content() {
        // Arrangement.End pushes the button to the trailing edge of the full-width row.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // Each tap only writes true and nothing here clears the flag, so a second tap before
            // it is reset changes nothing.
            TextButton(
                onClick = {
                    again.value = true
                },
            ) {
                Text(Strings.again)
            }
        }
    }
}
