package com.mimelio.vistilla.ui.settings

/** A confirmation the shared dialog is waiting on. */
data class Ask(val title: String, val body: String, val confirm: String, val then: suspend () -> Unit)
