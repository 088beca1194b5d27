/*
 * Four mutable strings for a vehicle id, a date and a start and end hour, each empty by default.
 */
package com.galvebex.tracklogevo.network.request.historial

class HistorialRequest {
  var idVehiculo: String = ""
  var fecha: String = ""
  var horaInicio: String = ""
  var horaFin: String = ""
}
