/*
 * Sends geocerca add and edit requests through CustomServices and returns each StringResponse as
 * the result of BaseRepository's safeApiCall wrapper.
 */
package com.galvebex.tracklogevo.ui.activity.geocerca

import com.galvebex.tracklogevo.network.request.geocerca.GeocercaAgregarRequest
import com.galvebex.tracklogevo.network.response.StringResponse
import com.galvebex.tracklogevo.network.service.CustomServices
import com.galvebex.tracklogevo.repository.BaseRepository

class GeocercaRepository(private val api:CustomServices):BaseRepository(){

    /**
     * A refused or failed call gives null.
     */
    suspend fun postGeocercaAgregar(request: GeocercaAgregarRequest): StringResponse? {
        // The request goes in as a lambda, so it is only issued inside safeApiCall, and await
        // suspends until the reply arrives.
        return safeApiCall(
            call = { api.postGeocercaAgregar(request).await() },
            errorMessage = "Error Fetching Popular Movies"
        )
    }

    /**
     * Same as the add call, but idGeocerca is also passed to the service.
     */
    suspend fun postGeocercaEditar(idGeocerca:Int,request: GeocercaAgregarRequest): StringResponse? {
        return safeApiCall(
            call = { api.postGeocercaEditar(idGeocerca,request).await() },
            errorMessage = "Error Fetching Popular Movies"
        )
    }
}
