/*
 * An IOException that carries a numeric status alongside its message.
 */
package com.mimelio.vistilla.data

import java.io.IOException

class ApiException(val status: Int, message: String) : IOException(message)
