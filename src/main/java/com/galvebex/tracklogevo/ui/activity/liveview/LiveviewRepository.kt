/*
 * Fetches the current position for a history request by awaiting the API's deferred result inside
 * BaseRepository.safeApiCall, which gets the call together with an error message.
 */
package com.galvebex.tracklogevo.ui.activity.liveview

import com.galvebex.tracklogevo.network.request.historial.HistorialRequest
import com.galvebex.tracklogevo.network.response.posicion.PosicionResponse
import com.galvebex.tracklogevo.network.service.CustomServices
import com.galvebex.tracklogevo.repository.BaseRepository

class LiveviewRepository(private val api: CustomServices) : BaseRepository() {

    suspend fun postPosicionActual(request: HistorialRequest): PosicionResponse {
        return safeApiCall(
            call = {
                api.postPosicionActual(request).await()
            }, "Error Fetching Popular Movies"
        )
    }
}
