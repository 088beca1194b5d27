package com.galvebex.tracklogevo.network.request.ocurrencia

/**
 * Single mutable idEvo string field, empty until the caller sets it.
 */
class OcurrenciaRequest {
  var idEvo: String = ""
}
