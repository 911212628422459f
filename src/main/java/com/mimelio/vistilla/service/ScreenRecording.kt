/*
 * Models the states of a screen recording as a closed set: idle, arranging, running from a start
 * time, finished with a file and its duration, or failed with a message.
 */
package com.mimelio.vistilla.service

import java.io.File

sealed interface ScreenRecording {
    data object Idle : ScreenRecording
    data class Arranging(val withSound: Boolean) : ScreenRecording
    data class Running(val startedAt: Long, val withSound: Boolean) : ScreenRecording
    data class Finished(val file: File, val durationMs: Long) : ScreenRecording
    data class Failed(val message: String) : ScreenRecording
}
