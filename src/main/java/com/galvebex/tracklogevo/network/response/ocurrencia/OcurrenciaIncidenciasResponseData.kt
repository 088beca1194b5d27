/*
 * Mutable record in which every property is var, with id and calificacion as Int and the rest as
 * strings.
 */
package com.galvebex.tracklogevo.network.response.ocurrencia

class OcurrenciaIncidenciasResponseData(
    var id: Int,
    var placa: String,
    var descripcion: String,
    var fechaCreacion: String,
    var estado: String,
    var calificacion: Int
)
