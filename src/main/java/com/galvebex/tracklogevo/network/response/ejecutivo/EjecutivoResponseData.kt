/*
 * One executive record, with a required id, codigo, documento and name, and nullable contact,
 * imagen, cargo, prioridad, direccion and sede fields.
 */
package com.galvebex.tracklogevo.network.response.ejecutivo

import com.google.gson.annotations.SerializedName

class EjecutivoResponseData(

    @SerializedName("id_ejecutivo")
    val id: Int,

    @SerializedName("codigo")
    val codigo: String,

    @SerializedName("documento")
    val documento: String,

    @SerializedName("ejecutivo")
    val nombre: String,

    @SerializedName("telefono")
    val telefono: String?,

    @SerializedName("email")
    val correo: String?,

    @SerializedName("imagen")
    val imagen: String?,

    @SerializedName("cargo")
    val cargo: String?,

    @SerializedName("prioridad")
    val prioridad: String?,

    @SerializedName("direccion")
    val direccion: String?,

    @SerializedName("sede")
    val sede: String?

) {

    /**
     * No SerializedName, so Gson matches it only by the name "isPinned"; otherwise it stays false.
     */
    var isPinned = false

}
