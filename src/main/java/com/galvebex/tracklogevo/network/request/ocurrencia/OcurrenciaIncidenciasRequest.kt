package com.galvebex.tracklogevo.network.request.ocurrencia

/**
 * Holds a start and an end date as strings, both empty until assigned.
 */
class OcurrenciaIncidenciasRequest {
    var fechaInicio : String = ""
    var fechaFin : String = ""
}
