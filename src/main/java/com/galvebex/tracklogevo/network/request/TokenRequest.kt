/*
 * Mutable holder for nombreUsuario and contrasena, both empty strings until set.
 */
package com.galvebex.tracklogevo.network.request

class TokenRequest {
  var nombreUsuario: String = ""
  var contrasena: String = ""
}
