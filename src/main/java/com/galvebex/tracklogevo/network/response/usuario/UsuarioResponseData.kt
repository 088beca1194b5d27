/*
 * User record bound by Gson from the reply's result object, with each key matched literally
 * through @SerializedName.
 */
package com.galvebex.tracklogevo.network.response.usuario

import com.google.gson.annotations.SerializedName

/**
 * unidades is the only numeric field here. Every other value, including ejecutivo and generado,
 * stays a string.
 */
class UsuarioResponseData(

    @SerializedName("idUsuario")
    val idUsuario: String,

    @SerializedName("nombreCompleto")
    val nombreCompleto: String,

    @SerializedName("nombreUsuario")
    val nombreUsuario: String,

    @SerializedName("ejecutivo")
    val ejecutivo: String,

    @SerializedName("nombreEjecutivo")
    val nombreEjecutivo: String,

    @SerializedName("unidades")
    val unidades: Int,

    @SerializedName("generado")
    val generado: String

)
