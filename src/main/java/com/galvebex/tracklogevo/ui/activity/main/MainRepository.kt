/*
 * Gives callers four suspend network calls, each started on CustomServices, awaited and passed to
 * the inherited safeApiCall, whose nullable result is returned unchanged.
 */
package com.galvebex.tracklogevo.ui.activity.main

import com.galvebex.tracklogevo.network.request.dispositivo.DispositivoRequest
import com.galvebex.tracklogevo.network.request.politica.PoliticaRequest
import com.galvebex.tracklogevo.network.request.token.TokenSalirRequest
import com.galvebex.tracklogevo.network.response.StringResponse
import com.galvebex.tracklogevo.network.response.politica.PoliticaResponse
import com.galvebex.tracklogevo.network.service.CustomServices
import com.galvebex.tracklogevo.repository.BaseRepository

class MainRepository(private val api: CustomServices) : BaseRepository() {

    /**
     * The await runs inside the lambda, so whatever safeApiCall does around the call also covers
     * the wait for the response.
     */
    suspend fun postDispositivo(request: DispositivoRequest):StringResponse? {
        return safeApiCall(
            call = { api.postDispositivo(request).await() },
            errorMessage = "Error Fetching Popular Movies"
        )
    }

    /**
     * Posts the TokenSalirRequest and returns the StringResponse that safeApiCall gives back,
     * which may be null.
     */
    suspend fun postTokenSalir(request: TokenSalirRequest):StringResponse? {
        return safeApiCall(
            call = { api.postTokenSalir(request).await() },
            errorMessage = "Error Fetching Popular Movies"
        )
    }

    /**
     * This is the only call here with no request argument, and it returns a PoliticaResponse
     * instead of a StringResponse.
     */
    suspend fun getPolitica():PoliticaResponse? {
        return safeApiCall(
            call = { api.getPolitica().await() },
            errorMessage = "Error Fetching Popular Movies"
        )
    }

    /**
     * Sends a PoliticaRequest through the same wrapper as getPolitica.
     */
    suspend fun postPolitica(request: PoliticaRequest):StringResponse? {
        return safeApiCall(
            call = { api.postPolitica(request).await() },
            errorMessage = "Error Fetching Popular Movies"
        )
    }

}
