package com.mimelio.vistilla.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.ui.i18n.Text

/**
 * Asks for one name. With [validate], each edit is checked by [NameCheck] after a short pause,
 * and the confirm button waits until the check finds no problem.
 */
@Composable
fun NameDialog(
    title: String,
    label: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    initial: String = "",
    body: String? = null,
    action: String = "Save",
    validate: (suspend (String) -> String?)? = null,
) {
    val name = remember { mutableStateOf(initial) }
    // null: no problem; empty: the check is still running; otherwise the problem to show.
    val problem = remember { mutableStateOf<String?>(null) }
    if (validate != null) LaunchedEffect(name.value) { NameCheck(name, problem, validate).run() }
    val confirm = remember(action) { NameDialogConfirmLabel(action) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                body?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    label = { Text(label) },
                    singleLine = true,
                    isError = !problem.value.isNullOrEmpty(),
                    supportingText = { problem.value?.takeIf { it.isNotEmpty() }?.let { Text(it) } },
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(name.value.trim()) },
                enabled = name.value.isNotBlank() && problem.value == null,
            ) { with(confirm) { Content() } }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
