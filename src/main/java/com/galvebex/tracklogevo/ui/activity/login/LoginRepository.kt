/*
 * Sends three login-screen requests to CustomServices: a token request, a user date check and an
 * invitation check. Each method wraps its call in BaseRepository.safeApiCall and returns a
 * nullable response. LoginViewModel calls these methods from its own coroutines, so they hold no
 * state of their own.
 */
package com.galvebex.tracklogevo.ui.activity.login

import com.galvebex.tracklogevo.network.request.TokenRequest
import com.galvebex.tracklogevo.network.request.invitacion.InvitacionValidarRequest
import com.galvebex.tracklogevo.network.request.usuario.UsuarioValidarFechaRequest
import com.galvebex.tracklogevo.network.response.BooleanResponse
import com.galvebex.tracklogevo.network.response.StringResponse
import com.galvebex.tracklogevo.network.response.invitacion.InvitacionResponse
import com.galvebex.tracklogevo.network.service.CustomServices
import com.galvebex.tracklogevo.repository.BaseRepository

class LoginRepository(private val api: CustomServices) : BaseRepository() {

    /**
     * A refused login, or a failed call, gives null.
     */
    suspend fun postLogin(request: TokenRequest): StringResponse? {
        // The call is passed as a lambda, so the awaited request runs inside safeApiCall rather
        // than before it, and safeApiCall sees any failure from await.
        return this.safeApiCall(
            call = { api.postToken(request).await() },
            errorMessage = "Error Fetching Popular Movies"
        )
    }

    /**
     * A failed call gives null, as in postLogin.
     */
    suspend fun postUsuarioValidarFecha(request: UsuarioValidarFechaRequest): BooleanResponse? {
        return this.safeApiCall(
            call = { api.postUsuarioValidarFecha(request).await() },
            errorMessage = "Error Fetching Popular Movies"
        )
    }

    /**
     * Checks an invitation the same way as the other two calls, so a failed call also gives null
     * here.
     */
    suspend fun postInvitacion(request: InvitacionValidarRequest): InvitacionResponse? {
        return this.safeApiCall(
            call = { api.postInvitacion(request).await() },
            errorMessage = "Error Fetching Popular Movies"
        )
    }
}
