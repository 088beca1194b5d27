/*
 * Fetches the vehicle list and sends alarm report requests through the injected CustomServices
 * API. Each deferred call is awaited inside safeApiCall from BaseRepository, which is given its
 * own error message.
 */
package com.galvebex.tracklogevo.ui.activity.reporte_alarmas

import com.galvebex.tracklogevo.network.request.historial.HistorialRequest
import com.galvebex.tracklogevo.network.response.reporte.detallado.ReporteDetalladoResponse
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponse
import com.galvebex.tracklogevo.network.service.CustomServices
import com.galvebex.tracklogevo.repository.BaseRepository

class ReporteAlarmasRepository (private val api: CustomServices) : BaseRepository() {

    suspend fun getVehiculos(): VehiculoResponse {
        return safeApiCall(
            call = { api.getVehiculos().await() },
            error = "Error Fetching Popular Movies"
        )
    }

    /**
     * The HistorialRequest goes to the API unchanged, and the awaited body is returned typed as a
     * ReporteDetalladoResponse.
     */
    suspend fun postReporteAlarmas(request: HistorialRequest): ReporteDetalladoResponse {
        return safeApiCall(
            call = { api.postReporteAlarmas(request).await() },
            error = "Error Fetching Popular Movies"
        )
    }

}
