/*
 * Posts a guest-vehicle history request to the CustomServices API and returns its VehiculoResponse
 * through BaseRepository's safeApiCall.
 */
package com.galvebex.tracklogevo.ui.activity.invitados.historic

import com.galvebex.tracklogevo.network.request.historial.HistorialRequest
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponse
import com.galvebex.tracklogevo.network.service.CustomServices
import com.galvebex.tracklogevo.repository.BaseRepository

class InvitadosRepository(
    private val api: CustomServices
) : BaseRepository() {

    suspend fun postVehiculoInvitadoHistorial(request: HistorialRequest): VehiculoResponse {
        // The request runs inside a lambda, so safeApiCall controls its execution; await suspends
        // until a reply arrives.
        return safeApiCall(
            call = { api.postVehiculoInvitadoHistorial(request).await() },
            errorMessage = "Error Fetching Popular Movies"
        )
    }

}
