/*
 * Wraps the two network calls on CustomServices so callers get the parsed response or null. Each
 * suspend function awaits the deferred result from api and passes it, with an error message,
 * through BaseRepository's safeApiCall. The only state is the injected api.
 */
package com.galvebex.tracklogevo.ui.activity.reporte_journey

import com.galvebex.tracklogevo.network.request.historial.HistorialRequest
import com.galvebex.tracklogevo.network.response.reporte.journey.ReporteJourneyResponse
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponse
import com.galvebex.tracklogevo.network.service.CustomServices
import com.galvebex.tracklogevo.repository.BaseRepository

class ReporteJourneyRepository(private val api: CustomServices) : BaseRepository() {

    /**
     * A refused or failed call gives null.
     */
    suspend fun getVehiculos(): VehiculoResponse? {
        return safeApiCall(
            call = {api.getVehiculos().await() },
            errorMessage = "Error Fetching Popular Movies"
        )
    }

    /**
     * Sends the request body and awaits the journey report, handled the same way as getVehiculos.
     */
    suspend fun postReporteJourney(request: HistorialRequest): ReporteJourneyResponse? {
        return safeApiCall(
            call = {api.postReporteJourney(request).await() },
            errorMessage = "Error Fetching Popular Movies"
        )
    }

}
