package com.galvebex.tracklogevo.network.request.token

/**
 * Token and sistemaOperativo strings, both empty until the caller fills them.
 */
class TokenSalirRequest {
  var token: String = ""
  var sistemaOperativo: String = ""
}
