package com.mimelio.vistilla.ui.auth

/**
 * Internal, so the forms and the steps of this package can refer to it.
 */
internal enum class Mode { SignIn, SignUp, Code, Forgot }
