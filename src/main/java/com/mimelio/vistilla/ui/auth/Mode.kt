package com.mimelio.vistilla.ui.auth

/**
 * Private top-level, so only this file can refer to it.
 */
private enum class Mode { SignIn, SignUp, Code, Forgot }
