/*
 * Record in which idPolitica, enlace and version are read-only, while id alone is declared var.
 */
package com.galvebex.tracklogevo.network.response.politica

class PoliticaResponseData(
    val idPolitica: Long,
    val enlace: String,
    val version: String,
    var id: Long
)
