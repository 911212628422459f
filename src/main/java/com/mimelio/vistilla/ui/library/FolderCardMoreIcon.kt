/*
 * Draws a vertical three-dot More icon whose size depends on the compact flag.
 */
package com.mimelio.vistilla.ui.library

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class FolderCardMoreIcon(
  private val compact: Boolean,
) : @Composable () -> Unit {

  @Composable
  override fun invoke() {
    // Compact gives 18 dp, otherwise 20 dp; More is the accessibility label.
    Icon(
      imageVector = Icons.Rounded.MoreVert,
      contentDescription = "More",
      modifier = Modifier.size(if (compact) 18.dp else 20.dp),
    )
  }
}
