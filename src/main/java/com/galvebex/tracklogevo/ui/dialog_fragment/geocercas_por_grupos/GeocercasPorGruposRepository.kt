/*
 * Fetches the geofences for a set of groups from the remote service by passing the API call and an
 * error message to the inherited safeApiCall, and returns the resulting GeocercaResponse.
 */
package com.galvebex.tracklogevo.ui.dialog_fragment.geocercas_por_grupos

import com.galvebex.tracklogevo.network.request.geocerca.GeocercaListarGeocercasPorGruposRequest
import com.galvebex.tracklogevo.network.response.geocerca.GeocercaResponse
import com.galvebex.tracklogevo.network.service.CustomServices
import com.galvebex.tracklogevo.repository.BaseRepository

class GeocercasPorGruposRepository(private val api : CustomServices): BaseRepository() {

    suspend fun postGeocercaListarGeocercasPorGrupos(request: GeocercaListarGeocercasPorGruposRequest) : GeocercaResponse {
        // The lambda suspends on await(), and it only runs when safeApiCall invokes it.
        return safeApiCall(
            call = { api.postGeocercaListarGeocercasPorGrupos(request).await() },
            errorMessage = "Error Fetching Popular Movies"
        )
    }

}
