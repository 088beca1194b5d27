/*
 * Runs the geofence list fetch and the deactivate-by-id call through BaseRepository.safeApiCall,
 * awaiting each deferred service result and giving each call an error message.
 */
package com.galvebex.tracklogevo.ui.fragment.geocerca

import com.galvebex.tracklogevo.network.response.StringResponse
import com.galvebex.tracklogevo.network.response.geocerca.GeocercaResponse
import com.galvebex.tracklogevo.network.service.CustomServices
import com.galvebex.tracklogevo.repository.BaseRepository

class GeocercaRepository(private val api: CustomServices) : BaseRepository() {

    suspend fun getGeocercas() : GeocercaResponse {
        return safeApiCall(
            call = {api.getGeocercas().await()},
            errorMessage = "Error Fetching Popular Movies")
    }

    /**
     * The id is passed to the service unchanged.
     */
    suspend fun postGeocercaDesactivar(idGeocerca: Int) : StringResponse {
        return safeApiCall(
            call = {api.postGeocercaDesactivar(idGeocerca).await()},
            errorMessage = "Error Fetching Popular Movies")
    }
}
