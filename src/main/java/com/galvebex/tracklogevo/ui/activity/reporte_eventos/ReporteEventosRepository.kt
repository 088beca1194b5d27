/*
 * Wraps two service calls in the inherited safeApiCall helper, returning a nullable
 * VehiculoResponse or ReporteEventosResponse to the caller.
 */
package com.galvebex.tracklogevo.ui.activity.reporte_eventos

import com.galvebex.tracklogevo.network.request.reporte.eventos_geocercas.EventosGeocercasRequest
import com.galvebex.tracklogevo.network.response.reporte.evento.ReporteEventosResponse
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponse
import com.galvebex.tracklogevo.network.service.CustomServices
import com.galvebex.tracklogevo.repository.BaseRepository

class ReporteEventosRepository(private val api: CustomServices) :
    BaseRepository() {

    /**
     * Suspends until the awaited vehicle call finishes and returns whatever safeApiCall yields.
     */
    suspend fun getVehiculos(): VehiculoResponse? {
        return safeApiCall(
            call = { api.getVehiculos().await() },
            errorMessage = "Error Fetching Popular Movies"
        )
    }

    /**
     * The request goes to the service unchanged, even when it is null.
     */
    suspend fun postReporteReporteEventos(request: EventosGeocercasRequest?): ReporteEventosResponse? {
        return safeApiCall(
            call = { api.postReporteReporteEventos(request).await() },
            errorMessage = "Error Fetching Popular Movies"
        )
    }

}
