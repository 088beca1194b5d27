package com.galvebex.tracklogevo.network.request.usuario

/**
 * Mutable start and end date strings, both empty until assigned.
 */
class UsuarioValidarFechaRequest {
  var fechaInicio: String = ""
  var fechaFin: String = ""
}
