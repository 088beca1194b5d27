package com.galvebex.tracklogevo.network.request.ocurrencia

/**
 * Mutable holder of four text fields (descripcion, placa, idPlaca and ejecutivo), each defaulting
 * to an empty string.
 */
class RegistrarOcurrenciaNotificacionRequest {
    var descripcion : String = ""
    var placa : String = ""
    var idPlaca : String = ""
    var ejecutivo : String = ""
}
