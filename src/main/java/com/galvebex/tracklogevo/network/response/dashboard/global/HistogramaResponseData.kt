/*
 * One histogram entry pairing a "fecha" string with its "totalActivos" count.
 */
package com.galvebex.tracklogevo.network.response.dashboard.global

import com.google.gson.annotations.SerializedName

class HistogramaResponseData(

    @SerializedName("fecha")
    val fecha: String,

    @SerializedName("totalActivos")
    val totalActivos: Int

)
