/*
 * Wraps the unit dashboard call for DashboardUnitViewModel: it awaits the deferred result of
 * api.postDashboardUnidad inside BaseRepository's safeApiCall and returns that nullable result.
 */
package com.galvebex.tracklogevo.ui.activity.dashboard_truck

import com.galvebex.tracklogevo.network.request.historial.HistorialRequest
import com.galvebex.tracklogevo.network.response.dashboard.unidad.DashboardUnidadResponse
import com.galvebex.tracklogevo.network.service.CustomServices
import com.galvebex.tracklogevo.repository.BaseRepository

class DashboardUnitRepository(private val api: CustomServices) : BaseRepository() {

    suspend fun postDashboardUnidad(request: HistorialRequest): DashboardUnidadResponse? {
        return safeApiCall(
            call = { api.postDashboardUnidad(request).await() },
            errorMessage = "Error Fetching Popular Movies"
        )
    }

}
