/*
 * Wraps two guest-map API calls, the guest-vehicle list and a user date validation, each sent
 * through CustomServices and passed to BaseRepository's safeApiCall. The two methods share no
 * state and can be called in any order.
 */
package com.galvebex.tracklogevo.ui.activity.invitados.map

import com.galvebex.tracklogevo.network.request.invitados.VehiculoInvitadoListaRequest
import com.galvebex.tracklogevo.network.request.usuario.UsuarioValidarFechaRequest
import com.galvebex.tracklogevo.network.response.BooleanResponse
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponse
import com.galvebex.tracklogevo.network.service.CustomServices
import com.galvebex.tracklogevo.repository.BaseRepository

class InvitadosMapRepository(
    private val api: CustomServices
) : BaseRepository() {

    suspend fun postVehiculoInvitadoLista(request: VehiculoInvitadoListaRequest): VehiculoResponse {
        return safeApiCall(
            call = { api.postVehiculoInvitadoLista(request).await() },
            errorMessage = "Error Fetching Popular Movies"
        )
    }

    /**
     * Returns a BooleanResponse rather than a VehiculoResponse; await suspends until the server's
     * answer arrives.
     */
    suspend fun postUsuarioValidarFecha(request: UsuarioValidarFechaRequest): BooleanResponse {
        return safeApiCall(
            call = { api.postUsuarioValidarFecha(request = request).await() },
            errorMessage = "Error Fetching Popular Movies"
        )
    }

}
