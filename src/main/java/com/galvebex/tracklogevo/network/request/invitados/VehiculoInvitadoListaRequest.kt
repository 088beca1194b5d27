package com.galvebex.tracklogevo.network.request.invitados

/**
 * Holds vehicle id strings under the capitalised name IdsVehiculo, as an empty list by default.
 */
class VehiculoInvitadoListaRequest {
    var IdsVehiculo : List<String> = emptyList()
}
