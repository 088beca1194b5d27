/*
 * One vehicle as returned in VehiculoResponse. It holds fixed identity and position values,
 * updatable status fields, an optional nested VehiculoDetalleResponseData under "detalle", and an
 * optional mutable list of VehiculoEventoResponseData under "eventos".
 */
package com.galvebex.tracklogevo.network.response.vehiculo

import com.google.gson.annotations.SerializedName

/**
 * Identity and coordinates are val, while status and notification fields are var, so they can be
 * changed in place after parsing. The "ejecutivo" key binds to codigoEjecutivo.
 */
class VehiculoResponseData(
    @SerializedName("id") val id: Int,
    @SerializedName("idVehiculo") val idVehiculo: String,
    @SerializedName("placa") val placa: String,
    @SerializedName("conductor") val conductor: String,
    @SerializedName("alias") val alias: String?,
    @SerializedName("latitud") val latitud: Double,
    @SerializedName("longitud") val longitud: Double,
    @SerializedName("orientacion") var orientacion: String?,
    @SerializedName("velocidad") var velocidad: String?,
    @SerializedName("motor") var motor: String?,
    @SerializedName("fecha") var fecha: String?,
    @SerializedName("kilometraje") var kilometraje: String?,
    @SerializedName("ubicacion") var ubicacion: String?,
    @SerializedName("evento") var evento: String?,
    @SerializedName("unitMake") var unitMake: String?,
    @SerializedName("telefono") var telefono: String?,
    @SerializedName("ejecutivo") var codigoEjecutivo: String?,
    @SerializedName("maximaVelocidad") var maximaVelocidad: Double?,
    @SerializedName("notificacionVelocidad") var notificacionVelocidad: Boolean,
    @SerializedName("notificacionGeocerca") var notificacionGeocerca: Boolean,
    @SerializedName("notificacionAlarmas") var notificacionAlarmas: Boolean,
    @SerializedName("detalle") var detalle: VehiculoDetalleResponseData?,
    @SerializedName("eventos") var eventos: MutableList<VehiculoEventoResponseData>?

) {
    var isPinned: Boolean = false
}
