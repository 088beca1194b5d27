/*
 * Per-unit dashboard figures: usage time, average speed, panico and speeding counts, and an
 * optional distance.
 */
package com.galvebex.tracklogevo.network.response.dashboard.unidad

import com.google.gson.annotations.SerializedName

class DashboardUnidadResponseData(

    @SerializedName("tiempoUso")
    val tiempoPromedio: Double,

    @SerializedName("velocidadPromedio")
    val velocidadPromedio: Double,

    @SerializedName("panico")
    val panico: Int,

    @SerializedName("excesosVelocidad")
    val excesos: Int,

    @SerializedName("DISTANCIA")
    val distancia: Double?

)
