/*
 * Fetches the vehicle list from CustomServices by awaiting the deferred call inside the lambda
 * given to BaseRepository.safeApiCall. LoginRepository follows the same pattern for its three
 * calls.
 */
package com.galvebex.tracklogevo.ui.activity.login

import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponse
import com.galvebex.tracklogevo.network.service.CustomServices
import com.galvebex.tracklogevo.repository.BaseRepository

class VehicleRepository(private val api: CustomServices) : BaseRepository() {

    /**
     * A refused or failed call gives null.
     */
    suspend fun getVehiculos(): VehiculoResponse? {
        return this.safeApiCall(
            call = { api.getVehiculos().await() },
            errorMessage = "Error Fetching Popular Movies"
        )
    }

}
