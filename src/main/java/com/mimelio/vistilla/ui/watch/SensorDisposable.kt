/*
 * On disposal, calls disable on the given OrientationSensor and nothing else.
 */
package com.mimelio.vistilla.ui.watch

import androidx.compose.runtime.DisposableEffectResult

private class SensorDisposable(
  private val sensor: OrientationSensor,
) : DisposableEffectResult {
  override fun dispose() = sensor.disable()
}
