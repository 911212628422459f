/*
 * Calls seek with the fixed at value on each invocation.
 */
package com.mimelio.vistilla.ui.watch

internal class SeekAction(
    private val seek: (Long) -> Unit,
    private val at: Long
) : () -> Unit {
    override fun invoke() = seek(at)
}
