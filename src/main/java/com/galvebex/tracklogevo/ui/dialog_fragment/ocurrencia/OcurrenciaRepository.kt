/*
 * Sends ocurrencia requests through the CustomServices API, awaiting each deferred result inside
 * BaseRepository's safeApiCall wrapper with a fixed error message. One method posts an
 * OcurrenciaRequest and returns an OcurrenciaResponse, while the other posts a notification
 * registration and returns a StringResponse.
 */
package com.galvebex.tracklogevo.ui.dialog_fragment.ocurrencia

import com.galvebex.tracklogevo.network.request.ocurrencia.OcurrenciaRequest
import com.galvebex.tracklogevo.network.request.ocurrencia.RegistrarOcurrenciaNotificacionRequest
import com.galvebex.tracklogevo.network.response.StringResponse
import com.galvebex.tracklogevo.network.response.ocurrencia.OcurrenciaResponse
import com.galvebex.tracklogevo.network.service.CustomServices
import com.galvebex.tracklogevo.repository.BaseRepository

class OcurrenciaRepository(private val api: CustomServices) : BaseRepository() {

    suspend fun postOcurrenciaOcurrencias(request: OcurrenciaRequest):  OcurrenciaResponse{
        // The await call sits inside the lambda, so safeApiCall receives the call itself rather
        // than a value that has already finished.
        return safeApiCall(
            call = {api.postOcurrenciaOcurrencias(request).await()},
            errorMessage = "Error Fetching Popular Movies"
        )
    }

    suspend fun postOcurrenciaOcurrenciaNotificacion(request: RegistrarOcurrenciaNotificacionRequest): StringResponse{
        return safeApiCall(
            call = {api.postOcurrenciaOcurrenciaNotificacion(request).await()},
            errorMessage = "Error Fetching Popular Movies"
        )
    }


}
