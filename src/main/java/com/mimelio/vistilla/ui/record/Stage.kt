package com.mimelio.vistilla.ui.record

/** What the record screen is showing right now. */
internal enum class Stage { Choose, Camera, Screen, Review }
