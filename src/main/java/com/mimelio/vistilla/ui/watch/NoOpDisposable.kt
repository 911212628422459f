/*
 * A disposal result whose dispose method does nothing at all.
 */
package com.mimelio.vistilla.ui.watch

import androidx.compose.runtime.DisposableEffectResult

private class NoOpDisposable : DisposableEffectResult {
  override fun dispose() = Unit
}
