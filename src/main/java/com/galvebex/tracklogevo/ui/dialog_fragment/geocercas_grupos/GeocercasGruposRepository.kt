/*
 * Fetches the geofence group list through safeApiCall, awaiting the service's deferred call; a
 * failed or non-2xx reply returns null, which the dialog's observer skips.
 */
package com.galvebex.tracklogevo.ui.dialog_fragment.geocercas_grupos

import com.galvebex.tracklogevo.network.response.geocerca.GeocercaListarGruposGeocercaResponse
import com.galvebex.tracklogevo.network.service.CustomServices
import com.galvebex.tracklogevo.repository.BaseRepository

class GeocercasGruposRepository(private val api: CustomServices) : BaseRepository() {
    suspend fun getGeocercasGrupos() : GeocercaListarGruposGeocercaResponse {
        return safeApiCall(
            call = {api.getGeocercaListarGruposGeocerca().await()},
            errorMessage = "Error Fetching Geocercas Grupos"
        )
    }
}
