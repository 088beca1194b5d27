/*
 * Mutable record with an Int id plus five String fields, all declared var and none nullable.
 */
package com.galvebex.tracklogevo.network.response.ocurrencia

class OcurrenciaResponseData(
    var id: Int,
    var descripcion: String,
    var area: String,
    var response: String,
    var comentario: String,
    var evo: String
)
