package com.galvebex.tracklogevo.network.request.reporte.reporte_geocerca

/**
 * Vehicle id and date strings plus an integer list idGeocercas, which is empty by default.
 */
class ReporteGeocercaRequest {
    var idVehiculo: String = ""
    var fecha: String = ""
    var idGeocercas: List<Int> = emptyList()
}
