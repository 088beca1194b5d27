package com.galvebex.tracklogevo.network.request.ocurrencia

class OcurrenciaIncidenciaRequest {
    /**
     * The rating given to the incident with this id.
     */
    var calificacion : String = ""
    var id : Int = 0
}
