/*
 * Fetches a fleet's vehicles and a sharing parameter from the API service for LiveViewFlotaModel.
 */
package com.galvebex.tracklogevo.ui.activity.liveview_flota

import com.galvebex.tracklogevo.network.response.StringResponse
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponse
import com.galvebex.tracklogevo.network.service.CustomServices
import com.galvebex.tracklogevo.repository.BaseRepository

/**
 * Repository module for handling data operations.
 */

class LiveViewFlotaRepository(private val api: CustomServices) : BaseRepository() {

    suspend fun getVehiculosPorFlota(idFlota:Int): VehiculoResponse? {
        // Waits for the service call inside safeApiCall and returns its nullable result unchanged,
        // so callers must handle null.
        return safeApiCall(
            call = { api.getVehiculosPorFlota(idFlota).await() },
            error = "Error Fetching Popular Movies"
        )
    }

    /**
     * Follows the same pattern as getVehiculosPorFlota but takes no arguments.
     */
    suspend fun getParametroCompartir(): StringResponse? {
        return safeApiCall(
            call = { api.getParametroCompartir().await() },
            error = "Error Fetching Popular Movies"
        )
    }

}
