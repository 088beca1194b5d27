/*
 * Read-only record with a Long id, while pin, desde, hasta and idPlacas are all kept as strings.
 */
package com.galvebex.tracklogevo.network.response.invitacion

class InvitacionResponseData(
    val id: Long,
    val pin: String,
    val desde: String,
    val hasta: String,
    val idPlacas: String
)
