/*
 * Serializable unread count and notice list; either field defaults when absent from decoded input.
 */
package com.mimelio.vistilla.data

import kotlinx.serialization.Serializable

@Serializable
data class NoticeList(
    val unread: Int = 0,
    val notifications: List<Notice> = emptyList(),
)
