/*
 * Wraps two network calls, fetching vehicles and posting a historical-log request, by handing each
 * awaited service call to the inherited safeApiCall together with an error message, and both calls
 * return a VehiculoResponse.
 */
package com.galvebex.tracklogevo.ui.activity.historic

import com.galvebex.tracklogevo.network.request.historial.HistorialRequest
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponse
import com.galvebex.tracklogevo.network.service.CustomServices
import com.galvebex.tracklogevo.repository.BaseRepository

class HistoricRepository(private val api: CustomServices) : BaseRepository() {
     suspend fun getVehiculos():VehiculoResponse {
        return safeApiCall(
            call = { api.getVehiculos().await() },
            errorMessage = "Error Fetching Popular Movies"
        )
    }
    /**
     * Takes the same VehiculoResponse return type as getVehiculos.
     */
    suspend fun postHistorial(request: HistorialRequest):VehiculoResponse {
        return safeApiCall(
            call = { api.postHistorial(request).await() },
            errorMessage = "Error Fetching Popular Movies"
        )
    }

}
