/*
 * One geocerca entry with an id, latitud and longitud, an integer radio, nombre and grupo.
 */
package com.galvebex.tracklogevo.network.response.geocerca

import com.google.gson.annotations.SerializedName

/**
 * It has a no-arg constructor, so any field absent from the JSON keeps its zero or empty default.
 */
class GeocercaResponseData {

    @SerializedName("id")
    var id: Int = 0

    @SerializedName("latitud")
    var latitud: Double = 0.0

    @SerializedName("longitud")
    var longitud: Double = 0.0

    @SerializedName("radio")
    var radio: Int = 0

    @SerializedName("nombre")
    var nombre: String = ""

    @SerializedName("grupo")
    var grupo: String = ""

}
