/*
 * Immutable wrapper that copies the constructor's pin string into a read-only property.
 */
package com.galvebex.tracklogevo.network.request.invitacion

class InvitacionValidarRequest(pin : String) {
    val pin : String = pin
}
