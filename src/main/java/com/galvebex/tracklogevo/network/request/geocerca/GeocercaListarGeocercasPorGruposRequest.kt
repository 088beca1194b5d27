/*
 * Carries a list of group name strings, which stays empty unless the caller assigns one.
 */
package com.galvebex.tracklogevo.network.request.geocerca

class GeocercaListarGeocercasPorGruposRequest {
    var grupos : List<String> = emptyList()
}
