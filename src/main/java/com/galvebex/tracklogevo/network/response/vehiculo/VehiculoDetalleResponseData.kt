/*
 * Sensor readings for one vehicle, sent as unidad/valor string pairs for odometer, hour meter,
 * fuel, RPM, coolant and turbo pressure. Gson nests this object under the "detalle" key of
 * VehiculoResponseData.
 */
package com.galvebex.tracklogevo.network.response.vehiculo

import com.google.gson.annotations.SerializedName

class VehiculoDetalleResponseData(
    @SerializedName("unidadOdometro") val unidadOdometro: String?,
    @SerializedName("valorOdometro") val valorOdometro: String?,
    @SerializedName("unidadHorometro") val unidadHorometro: String?,
    @SerializedName("valorHorometro") val valorHorometro: String?,
    @SerializedName("unidadCombustibleLitros") val unidadCombustibleLitros: String,
    @SerializedName("valorCombustibleLitros") val valorCombustibleLitros: String,
    @SerializedName("unidadCombustibleGalones") val unidadCombustibleGalones: String,
    @SerializedName("valorCombustibleGalones") val valorCombustibleGalones: String?,
    @SerializedName("unidadCombutibleNivel") val unidadCombutibleNivel: String,
    @SerializedName("valorCombutibleNivel") val valorCombutibleNivel: String,
    @SerializedName("unidadRPM") val unidadRPM: String,
    @SerializedName("valorRPM") val valorRPM: String?,
    @SerializedName("unidadRefrigerante") val unidadRefrigerante: String?,
    @SerializedName("valorRefrigerante") val valorRefrigerante: String?,
    @SerializedName("unidadPresionTurbo") val unidadPresionTurbo: String?,
    @SerializedName("valorPresionTurbo") val valorPresionTurbo: String?
)
