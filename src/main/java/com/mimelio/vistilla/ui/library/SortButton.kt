package com.mimelio.vistilla.ui.library

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Sort
import androidx.compose.material.icons.automirrored.rounded.ViewList
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.ViewAgenda
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mimelio.vistilla.ui.i18n.Text

/** The orders the server lists videos in, by its sort key; an unknown key reads as "new". */
private val SORTS = linkedMapOf("new" to "Newest", "old" to "Oldest", "title" to "Title", "views" to "Most viewed")

/** The library layouts: small cards, large cards and a list. */
private val LAYOUTS = linkedMapOf(
    "grid" to Icons.Rounded.GridView,
    "cards" to Icons.Rounded.ViewAgenda,
    "list" to Icons.AutoMirrored.Rounded.ViewList,
)

@Composable
fun SortButton(sort: String, onChange: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { open = true }) {
            Icon(Icons.AutoMirrored.Rounded.Sort, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(SORTS[sort] ?: SORTS.getValue("new"))
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            SORTS.forEach { (key, label) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = { open = false; onChange(key) },
                    trailingIcon = { if (key == sort) Icon(Icons.Rounded.Check, contentDescription = null) },
                )
            }
        }
    }
}

@Composable
fun LayoutSwitch(layout: String, onChange: (String) -> Unit) {
    Row {
        LAYOUTS.forEach { (key, icon) ->
            IconToggleButton(checked = layout == key, onCheckedChange = { onChange(key) }) {
                Icon(icon, contentDescription = key)
            }
        }
    }
}
