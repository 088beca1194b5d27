package com.galvebex.tracklogevo.network.request.vehiculo

/**
 * Per-vehicle settings: a maximum speed and three notification flags, which are zero or false
 * unless set.
 */
class VehiculoActualizarListaRequestData {
    var idVehiculo : String = ""
    var maximaVelocidad : Double = 0.0
    var notificacionGeocerca : Boolean = false
    var notificacionVelocidad : Boolean = false
    var notificacionAlarmas: Boolean = false
}
