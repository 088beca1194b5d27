/*
 * Mutable holder for a named, grouped point with coordinates and an integer radio, all empty or
 * zero by default.
 */
package com.galvebex.tracklogevo.network.request.geocerca

class GeocercaAgregarRequest {
  var nombre: String = ""
  var grupo: String = ""
  var latitud: Double = 0.0
  var longitud: Double = 0.0
  var radio: Int = 0
}
