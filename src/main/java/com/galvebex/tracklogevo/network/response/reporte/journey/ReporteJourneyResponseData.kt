/*
 * Each item pairs two ReporteDetalladoResponseData records, read from reporte_1 and reporte_2,
 * with the Distancia and Tiempo numbers sent for them.
 */
package com.galvebex.tracklogevo.network.response.reporte.journey

import com.galvebex.tracklogevo.network.response.reporte.detallado.ReporteDetalladoResponseData
import com.google.gson.annotations.SerializedName

class ReporteJourneyResponseData(

    @SerializedName("reporte_1")
    val reporte_1: ReporteDetalladoResponseData,

    @SerializedName("reporte_2")
    val reporte_2: ReporteDetalladoResponseData,

    @SerializedName("Distancia")
    val distancia: Double,

    @SerializedName("Tiempo")
    val tiempo: Double

)
