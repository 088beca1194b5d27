/*
 * One row of the geocerca event list, which Gson fills by matching each @SerializedName key to its
 * constructor property.
 */
package com.galvebex.tracklogevo.network.response.reporte.eventos_geocercas

import com.google.gson.annotations.SerializedName

/**
 * fechaEntrada and fechaSalida are read as Long, so their JSON values must be numeric, unlike the
 * ingreso and salida strings in ReporteGeocercaResponseData.
 */
class EventosGeocercasResponseData(
    @SerializedName("id") val id: Int,
    @SerializedName("idVehiculo") val idVehiculo: String,
    @SerializedName("placa") val placa: String,
    @SerializedName("idPunto") val idPunto: Int,
    @SerializedName("nombrePunto") val nombrePunto: String,
    @SerializedName("fechaEntrada") val fechaEntrada: Long,
    @SerializedName("fechaSalida") val fechaSalida: Long
)
