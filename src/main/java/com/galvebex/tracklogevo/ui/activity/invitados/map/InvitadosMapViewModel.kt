/*
 * Runs two guest-related network requests on a background coroutine scope and hands each result to
 * its own LiveData for observers. Each post method launches a coroutine under one shared parent
 * Job, awaits the repository, then posts the response. cancelAllRequests cancels that Job, which
 * stops calls in progress and leaves the scope unable to start new ones.
 */
package com.galvebex.tracklogevo.ui.activity.invitados.map

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.galvebex.tracklogevo.network.adapter.RestAdapterManager
import com.galvebex.tracklogevo.network.request.invitados.VehiculoInvitadoListaRequest
import com.galvebex.tracklogevo.network.request.usuario.UsuarioValidarFechaRequest
import com.galvebex.tracklogevo.network.response.BooleanResponse
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import kotlin.coroutines.CoroutineContext

class InvitadosMapViewModel : ViewModel() {

    private val parentJob = Job()
    private val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Default
    private val scope = CoroutineScope(coroutineContext)

    private val repositoryInvitados = InvitadosMapRepository(RestAdapterManager.api)
    val unitsLiveData =  MutableLiveData<VehiculoResponse>()
    val validarFechaLiveData =  MutableLiveData<BooleanResponse>()

    fun postVehiculoInvitadoLista(request: VehiculoInvitadoListaRequest){
        scope.launch {
            val response = repositoryInvitados.postVehiculoInvitadoLista(request)
            // postValue is needed because this runs on Dispatchers.Default, not the main thread.
            // If two responses arrive before the main thread handles them, observers receive only
            // the later one.
            unitsLiveData.postValue(response)
        }
    }

    fun postValidarFecha(request: UsuarioValidarFechaRequest){
        scope.launch {
            val response = repositoryInvitados.postUsuarioValidarFecha(request)
            validarFechaLiveData.postValue(response)
        }
    }

    fun cancelAllRequests() = coroutineContext.cancel()
}
