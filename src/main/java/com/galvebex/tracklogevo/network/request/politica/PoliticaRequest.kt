package com.galvebex.tracklogevo.network.request.politica

/**
 * Immutable wrapper that copies the constructor's Long idPolitica into a read-only property.
 */
class PoliticaRequest(idPolitica: Long) {
    val idPolitica : Long = idPolitica
}
