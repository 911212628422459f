/*
 * Sets the given comment as the reply target and sets writing to true when invoked; as a () ->
 * Unit it can be passed wherever a plain callback is expected.
 */
package com.mimelio.vistilla.ui.watch

import androidx.compose.runtime.MutableState
import com.mimelio.vistilla.data.Comment

internal class ReplyAction : () -> Unit {
    constructor(comment: Comment, replyTo: MutableState<Comment?>, writing: MutableState<Boolean>) {
        this.comment = comment
        this.replyTo = replyTo
        this.writing = writing
    }

    private val comment: Comment
    private val replyTo: MutableState<Comment?>
    private val writing: MutableState<Boolean>

    override fun invoke() {
        replyTo.value = comment
        writing.value = true
    }
}
