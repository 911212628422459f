package com.mimelio.vistilla.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mimelio.vistilla.ui.AppModel
import com.mimelio.vistilla.ui.i18n.Text
import com.mimelio.vistilla.ui.theme.LocalExtras

/** "Dark mode" row with a leading icon; the switch sets the theme to dark or light. */
class DarkModeRow(private val model: AppModel) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The icon and switch follow the theme currently applied through LocalExtras, not a
        // separately stored choice.
        val dark = LocalExtras.current.dark
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon is decorative; the "Dark mode" label beside it names the row.
            Icon(
                if (dark) Icons.Rounded.DarkMode else Icons.Rounded.LightMode,
                contentDescription = null, tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) makes the label take the spare width, pushing the switch to the row's
            // end.
            Text(
                "Dark mode", Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            // The switch flips only once setTheme changes that applied theme.
            Switch(checked = dark, onCheckedChange = { model.setTheme(if (it) "dark" else "light") })
        }
    }
}
