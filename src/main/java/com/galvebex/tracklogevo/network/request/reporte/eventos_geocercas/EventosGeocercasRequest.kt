package com.galvebex.tracklogevo.network.request.reporte.eventos_geocercas

/**
 * Vehicle id string plus start and end as Long values, which stay at zero unless set.
 */
class EventosGeocercasRequest {
    var idVehiculo: String = ""
    var fechaInicio: Long = 0
    var fechaFin: Long = 0
}
