/*
 * Fetches vehicle data and a sharing parameter from CustomServices, passing each awaited call to
 * BaseRepository's safeApiCall with a fixed error message.
 */
package com.galvebex.tracklogevo.ui.fragment.map

import com.galvebex.tracklogevo.network.response.StringResponse
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponse
import com.galvebex.tracklogevo.network.service.CustomServices
import com.galvebex.tracklogevo.repository.BaseRepository

class MapRepository(private val api: CustomServices) : BaseRepository() {

    /**
     * Suspends until the deferred result of api.getVehiculos completes; safeApiCall receives both
     * that call and the error text.
     */
    suspend fun getVehiculos(): VehiculoResponse {
        return safeApiCall(
            call = { api.getVehiculos().await() },
            errorMessage = "Error Fetching Popular Movies"
        )
    }

    suspend fun getParametroCompartir(): StringResponse {
        return safeApiCall(
            call = { api.getParametroCompartir().await() },
            errorMessage = "Error Fetching Popular Movies"
        )
    }

}
