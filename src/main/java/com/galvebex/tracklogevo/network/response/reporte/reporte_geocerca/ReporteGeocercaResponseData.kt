/*
 * One geocerca report row: ingreso and salida arrive as strings, and permanencia as a number.
 */
package com.galvebex.tracklogevo.network.response.reporte.reporte_geocerca

import com.google.gson.annotations.SerializedName

class ReporteGeocercaResponseData(

    @SerializedName("geocerca")
    val geocerca: String,

    @SerializedName("ingreso")
    val ingreso: String,

    @SerializedName("salida")
    val salida: String,

    @SerializedName("permanencia")
    val permanencia: Double

)
