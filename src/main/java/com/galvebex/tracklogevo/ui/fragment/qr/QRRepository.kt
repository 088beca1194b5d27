/*
 * Wraps the two CustomServices calls, awaiting each inside BaseRepository's safeApiCall. It
 * exposes them as suspend functions that QRViewModel calls from its coroutine scope.
 */
package com.galvebex.tracklogevo.ui.fragment.qr

import com.galvebex.tracklogevo.network.response.usuario.UsuarioResponse
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponse
import com.galvebex.tracklogevo.network.service.CustomServices
import com.galvebex.tracklogevo.repository.BaseRepository

class QRRepository(private val api: CustomServices) : BaseRepository() {
    suspend fun getUsuario() : UsuarioResponse {
        return safeApiCall(call = { api.getUsuario().await() }, errorMessage = "Error Fetching Popular Movies")
    }

    suspend fun getVehiculos() : VehiculoResponse {
        return safeApiCall(call = { api.getVehiculos().await() }, errorMessage = "Error Fetching Popular Movies")
    }
}
