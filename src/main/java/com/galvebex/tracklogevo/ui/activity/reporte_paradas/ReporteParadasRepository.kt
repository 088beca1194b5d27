/*
 * Wraps the two CustomServices calls used by the stops report screen. Each call awaits its
 * deferred result inside BaseRepository's safeApiCall, together with a fixed error message.
 */
package com.galvebex.tracklogevo.ui.activity.reporte_paradas

import com.galvebex.tracklogevo.network.request.historial.HistorialRequest
import com.galvebex.tracklogevo.network.response.reporte.journey.ReporteJourneyResponse
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponse
import com.galvebex.tracklogevo.network.service.CustomServices
import com.galvebex.tracklogevo.repository.BaseRepository

class ReporteParadasRepository(private val api: CustomServices) : BaseRepository() {

    suspend fun getVehiculos(): VehiculoResponse {
        return safeApiCall(
            call = { api.getVehiculos().await() },
            errorMessage = "Error Fetching Popular Movies"
        )
    }

    /**
     * Sends the HistorialRequest and reads the reply as a ReporteJourneyResponse, the same type
     * the journey rows adapter displays.
     */
    suspend fun postReporteReporteParadas(request: HistorialRequest): ReporteJourneyResponse {
        return safeApiCall(
            call = { api.postReporteReporteParadas(request).await() },
            errorMessage = "Error Fetching Popular Movies"
        )
    }

}
