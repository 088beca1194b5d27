/*
 * Fetches two EjecutivoResponse results from the REST service: each suspend method awaits one
 * deferred call on CustomServices inside safeApiCall, inherited from BaseRepository, along with an
 * error message.
 */
package com.galvebex.tracklogevo.ui.fragment.contact_general

import com.galvebex.tracklogevo.network.response.ejecutivo.EjecutivoResponse
import com.galvebex.tracklogevo.network.service.CustomServices
import com.galvebex.tracklogevo.repository.BaseRepository

class ContactsGeneralRepository(private val api: CustomServices) : BaseRepository() {

    suspend fun getEjecutivosPersonal(): EjecutivoResponse {
        return safeApiCall(
            call = { api.getEjecutivosPersonal().await() },
            errorMessage = "Error Fetching Popular Movies"
        )
    }

    suspend fun getEjecutivosGeneral(): EjecutivoResponse {
        // Mirrors getEjecutivosPersonal; only the awaited endpoint differs, so callers get the
        // same response type from either.
        return safeApiCall(
            call = { api.getEjecutivosGeneral().await() },
            errorMessage = "Error Fetching Popular Movies"
        )
    }

}
