/*
 * Posts a vehicle-list update through CustomServices and awaits the call inside BaseRepository's
 * safeApiCall, which also receives an error text.
 */
package com.galvebex.tracklogevo.ui.dialog_fragment.vehiculo_configuracion

import com.galvebex.tracklogevo.network.request.vehiculo.VehiculoActualizarListaRequest
import com.galvebex.tracklogevo.network.response.StringResponse
import com.galvebex.tracklogevo.network.service.CustomServices
import com.galvebex.tracklogevo.repository.BaseRepository

class VehiculoConfiguracionRepository(private val api: CustomServices) : BaseRepository() {

    /**
     * Suspends until the call completes; a null result of safeApiCall is returned as null.
     */
    suspend fun postVehiculoActualizarLista(
        request: VehiculoActualizarListaRequest
    ): StringResponse? {
        // The request object is passed to the service as given.
        return safeApiCall(
            call = { api.postVehiculoActualizarLista(request).await() },
            error = "Error Fetching Popular Movies"
        )
    }


}
