/*
 * Wraps two executive-list calls on CustomServices, each awaiting its deferred result inside
 * BaseRepository's safeApiCall and handing back a nullable EjecutivoResponse.
 */
package com.galvebex.tracklogevo.ui.fragment.contact_personal

import com.galvebex.tracklogevo.network.response.ejecutivo.EjecutivoResponse
import com.galvebex.tracklogevo.network.service.CustomServices
import com.galvebex.tracklogevo.repository.BaseRepository

class ContactPersonalRepository (
    private val api : CustomServices
) : BaseRepository() {
    suspend fun getEjecutivosPersonal(): EjecutivoResponse? {
        return safeApiCall(
            call = {api.getEjecutivosPersonal().await()},
            errorMessage = "Error Fetching Popular Movies"
        )
    } 

    /**
     * Works like getEjecutivosPersonal but against the general endpoint; both calls pass the same
     * error message string.
     */
    suspend fun getEjecutivosGeneral(): EjecutivoResponse? {
        return safeApiCall(
            call = {api.getEjecutivosGeneral().await()},
            errorMessage = "Error Fetching Popular Movies"
        )
    } 
}
