/*
 * Wraps the two incident-report calls of CustomServices for suspend callers: each method awaits
 * the service call inside BaseRepository.safeApiCall, hands over an error message, and returns
 * what safeApiCall yields. The view model holds one instance and calls these from its own
 * coroutine scope.
 */
package com.galvebex.tracklogevo.ui.activity.reporte_incidencias

import com.galvebex.tracklogevo.network.request.ocurrencia.OcurrenciaIncidenciaRequest
import com.galvebex.tracklogevo.network.request.ocurrencia.OcurrenciaIncidenciasRequest
import com.galvebex.tracklogevo.network.response.StringResponse
import com.galvebex.tracklogevo.network.response.ocurrencia.OcurrenciaIncidenciasResponse
import com.galvebex.tracklogevo.network.service.CustomServices
import com.galvebex.tracklogevo.repository.BaseRepository

class ReporteIncidenciasRepository(private val api: CustomServices) : BaseRepository() {

    suspend fun postOcurrenciaIncidencias(request: OcurrenciaIncidenciasRequest): OcurrenciaIncidenciasResponse {
        return safeApiCall(
            call = { api.postOcurrenciaIncidencias(request).await() },
            errorMessage = "Error Fetching Popular Movies"
        )
    }

    /**
     * Same pattern as the method above, but this service call answers with a StringResponse.
     */
    suspend fun postOcurrenciaIncidencia(request: OcurrenciaIncidenciaRequest): StringResponse {
        return safeApiCall(
            call = { api.postOcurrenciaIncidencia(request).await() },
            errorMessage = "Error Fetching Popular Movies"
        )
    }
}
