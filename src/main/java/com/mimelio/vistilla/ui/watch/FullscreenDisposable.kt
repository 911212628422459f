/*
 * When disposed, calls setFull with false and true, but only if readToggle on the full state or
 * isLandscape on the upright-lock state returns true.
 */
package com.mimelio.vistilla.ui.watch

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class FullscreenDisposable(
  private val fullState: MutableState<Boolean>,
  private val uprightLockState: MutableState<Boolean>,
  private val activity: Activity?,
) : DisposableEffectResult {
  override fun dispose() {
    if (readToggle(fullState) || isLandscape(uprightLockState)) {
      setFull(activity, fullState, uprightLockState, false, true)
    }
  }
}
