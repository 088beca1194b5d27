/*
 * Global dashboard figures: panico and speeding counts, each with the unit that has the most,
 * totalMototEncendido and totalMototApagado, recent and position totals, and a histogram list.
 */
package com.galvebex.tracklogevo.network.response.dashboard.global

import com.google.gson.annotations.SerializedName

class DashboardGlobalResponseData(

    @SerializedName("panico")
    val panico: Int,

    @SerializedName("unideConMayorPanicos")
    val unidadConMayorPanicos: String,

    @SerializedName("excesosVelocidad")
    val excesos: Int,

    @SerializedName("unideConMayorExcesos")
    val unidadConMayorExcesos: String,

    @SerializedName("totalMototEncendido")
    val totalMototEncendido: Int,

    @SerializedName("totalMototApagado")
    val totalMototApagado: Int,

    @SerializedName("totalRegistrosRecientes")
    val totalRegistrosRecientes: Int,

    @SerializedName("totalPosicion")
    val totalPosicion: Int,

    @SerializedName("totalUltPosicion")
    val totalUltPosicion: Int,

    @SerializedName("histograma")
    val histograma: MutableList<HistogramaResponseData>

)
