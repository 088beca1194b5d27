/*
 * Wraps three service calls for vehicles, geofence groups and the geofence report, awaiting each
 * inside a suspend function and routing it through the inherited safeApiCall with an error
 * message. Callers must invoke these from a coroutine, and the value returned depends on how
 * safeApiCall handles the awaited call.
 */
package com.galvebex.tracklogevo.ui.activity.reporte_eventos_geocercas

import com.galvebex.tracklogevo.network.request.reporte.reporte_geocerca.ReporteGeocercaRequest
import com.galvebex.tracklogevo.network.response.geocerca.GeocercaListarGruposGeocercaResponse
import com.galvebex.tracklogevo.network.response.reporte.reporte_geocerca.ReporteGeocercaResponse
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponse
import com.galvebex.tracklogevo.network.service.CustomServices
import com.galvebex.tracklogevo.repository.BaseRepository

class ReporteEventosGeocercasRepository(private val api: CustomServices) : BaseRepository() {
    suspend fun getVehiculos() : VehiculoResponse {
        return safeApiCall(
            call = {api.getVehiculos().await()},
            errorMessage = "Error Fetching Popular Movies"
        )
    }

    suspend fun getGeocercasGrupos() : GeocercaListarGruposGeocercaResponse {
        return safeApiCall(
            call = {api.getGeocercaListarGruposGeocerca().await()},
            errorMessage = "Error Fetching Popular Movies"
        )
    }

    /**
     * The request object is forwarded to the service as given, with no checks on its contents.
     */
    suspend fun postReporteReporteGeocerca(request: ReporteGeocercaRequest) : ReporteGeocercaResponse {
        return safeApiCall(
            call = {api.postReporteReporteGeocerca(request).await()},
            errorMessage = "Error Fetching Popular Movies"
        )
    }

}
