package com.mimelio.vistilla.ui.record

/** What the record screen is showing right now. */
private enum class Stage { Choose, Camera, Screen, Review }
