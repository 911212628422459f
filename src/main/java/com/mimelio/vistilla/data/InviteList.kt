/*
 * Wraps a serializable list of invites, empty when the field is absent.
 */
package com.mimelio.vistilla.data

import kotlinx.serialization.Serializable

@Serializable
data class InviteList(val invites: List<Invite> = emptyList())
