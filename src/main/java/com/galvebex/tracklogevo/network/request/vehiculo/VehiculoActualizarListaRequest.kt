package com.galvebex.tracklogevo.network.request.vehiculo

/**
 * Wraps a list of VehiculoActualizarListaRequestData entries, which is empty by default.
 */
class VehiculoActualizarListaRequest {
    var vehiculos : List<VehiculoActualizarListaRequestData> = emptyList()
}
