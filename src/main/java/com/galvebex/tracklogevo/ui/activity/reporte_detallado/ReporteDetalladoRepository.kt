/*
 * Fetches the vehicle list and posts a detailed-report request, passing each through the inherited
 * safeApiCall with a fixed error message. Each method suspends until the deferred result from api
 * is awaited inside that call.
 */
package com.galvebex.tracklogevo.ui.activity.reporte_detallado

import com.galvebex.tracklogevo.network.request.historial.HistorialRequest
import com.galvebex.tracklogevo.network.response.reporte.detallado.ReporteDetalladoResponse
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponse
import com.galvebex.tracklogevo.network.service.CustomServices
import com.galvebex.tracklogevo.repository.BaseRepository

class ReporteDetalladoRepository (private val api : CustomServices) : BaseRepository() {
    suspend fun getVehiculos(): VehiculoResponse{
        return safeApiCall(
            call = { api.getVehiculos().await() },
            errorMessage = "Error Fetching Popular Movies"
        )
    }
    /**
     * Sends the request to the service unchanged and returns whatever safeApiCall yields.
     */
    suspend fun postReporteDetallado(request : HistorialRequest): ReporteDetalladoResponse{
        return safeApiCall(
            call = { api.postReporteDetallado(request).await() },
            errorMessage = "Error Fetching Popular Movies"
        )
    }
}
