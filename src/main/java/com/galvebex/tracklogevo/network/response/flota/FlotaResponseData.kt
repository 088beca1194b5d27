/*
 * One fleet with its idFlota, nombre, usuario and the vehicles it holds, each parsed as
 * VehiculoResponseData.
 */
package com.galvebex.tracklogevo.network.response.flota

import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponseData
import com.google.gson.annotations.SerializedName

class FlotaResponseData(

    @SerializedName("idFlota")
    val idFlota: String,

    @SerializedName("nombre")
    val nombre: String,

    @SerializedName("usuario")
    val usuario: String,

    @SerializedName("vehiculos")
    var vehiculos: List<VehiculoResponseData>

)
