/*
 * Immutable event row in which idPunto is the only nullable field, and fechaEntrada and
 * fechaSalida are Long values rather than strings.
 */
package com.galvebex.tracklogevo.network.response.reporte.evento

class ReporteEventosResponseData (
    val id: Int,
    val idVehiculo: String,
    val placa: String,
    val idPunto: Int?,
    val nombrePunto: String,
    val fechaEntrada: Long,
    val fechaSalida: Long,
    val tipoEvento: String
)
