/*
 * Immutable row with an Int id, while velocidad, fecha, motor and kilometraje are strings, so any
 * arithmetic on them needs parsing first.
 */
package com.galvebex.tracklogevo.network.response.reporte.detallado

class ReporteDetalladoResponseData (
    val id: Int,
    val velocidad: String,
    val fecha: String,
    val motor: String,
    val ubicacion: String,
    val evento: String,
    val kilometraje: String
)
