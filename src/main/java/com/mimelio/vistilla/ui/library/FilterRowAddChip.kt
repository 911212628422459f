/*
 * Renders a never-selected filter chip labelled New inside a lazy list item; tapping it calls the
 * add callback given at construction.
 */
package com.mimelio.vistilla.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class FilterRowAddChip(
  private val add: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {

  @Composable
  override fun invoke(
    scope: LazyItemScope,
  ) {
    // A shape of 50 is a percent of the shorter side, so both ends become full semicircles.
    FilterChip(
      selected = false,
      onClick = add,
      label = { Text("New") },
      leadingIcon = { Icon(Icons.Rounded.Add, contentDescription = null) },
      shape = RoundedCornerShape(50),
    )
  }
}
