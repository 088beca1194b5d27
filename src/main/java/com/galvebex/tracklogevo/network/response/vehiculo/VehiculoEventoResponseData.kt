/*
 * One dated event entry, found in the "eventos" list of VehiculoResponseData. Both fields may be
 * null.
 */
package com.galvebex.tracklogevo.network.response.vehiculo

import com.google.gson.annotations.SerializedName

class VehiculoEventoResponseData(
    @SerializedName("evento") val evento: String?,
    @SerializedName("fecha") val fecha: String?
)
