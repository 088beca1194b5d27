/*
 * Loads the fleet list by awaiting the deferred CustomServices.getFlotas call inside
 * BaseRepository's safeApiCall; FlotaViewModel calls it from a background coroutine.
 */
package com.galvebex.tracklogevo.ui.fragment.flotas

import com.galvebex.tracklogevo.network.response.flota.FlotaResponse
import com.galvebex.tracklogevo.network.service.CustomServices
import com.galvebex.tracklogevo.repository.BaseRepository

class FlotaRepository(private val api : CustomServices) : BaseRepository() {

    suspend fun getFlotas() : FlotaResponse {
        return safeApiCall(
            call =  { api.getFlotas().await() },
            errorMessage = "Error Fetching Popular Movies"
        )
    }

}
