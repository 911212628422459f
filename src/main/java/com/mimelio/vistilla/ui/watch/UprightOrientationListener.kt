package com.mimelio.vistilla.ui.watch

import android.app.Activity
import android.content.Context
import android.view.OrientationEventListener
import androidx.compose.runtime.MutableState

/** The sensor that watches for the phone held upright again. */
internal typealias OrientationSensor = UprightOrientationListener

internal fun orientationSensor(context: Context, activity: Activity, uprightLock: MutableState<Boolean>): OrientationSensor =
    UprightOrientationListener(context, activity, uprightLock)

// Releases the upright lock once the device is physically held within 25° of
// its natural orientation, handing rotation back to the sensor.
internal class UprightOrientationListener(
    context: Context,
    private val activity: Activity,
    private val uprightLock: MutableState<Boolean>,
) : OrientationEventListener(context) {
    override fun onOrientationChanged(degrees: Int) {
        // ORIENTATION_UNKNOWN arrives when the device lies roughly flat, so it must not release
        // the lock.
        if (degrees == ORIENTATION_UNKNOWN) return
        // Degrees run 0 to 359; anything from 25 through 335 counts as tilted, so only 0–24 and
        // 336–359 release.
        val tilted = degrees >= 25 && degrees <= 335
        if (!tilted) {
            uprightLock.value = false
            activity.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }
}
