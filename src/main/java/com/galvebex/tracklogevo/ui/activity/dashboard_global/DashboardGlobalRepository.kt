/*
 * Performs the dashboard request for coroutine callers. postDashboardGlobal awaits
 * api.postDashboardGlobal() inside BaseRepository.safeApiCall, passing an error message, and
 * returns safeApiCall's result, which may be null.
 */
package com.galvebex.tracklogevo.ui.activity.dashboard_global

import com.galvebex.tracklogevo.network.response.dashboard.global.DashboardGlobalResponse
import com.galvebex.tracklogevo.network.service.CustomServices
import com.galvebex.tracklogevo.repository.BaseRepository

class DashboardGlobalRepository (private val api: CustomServices): BaseRepository() {

    suspend fun postDashboardGlobal(): DashboardGlobalResponse?
    {
         return safeApiCall(
             call = {api.postDashboardGlobal().await()},
             errorMessage = "Error Fetching Popular Movies"
         )
    }
}
