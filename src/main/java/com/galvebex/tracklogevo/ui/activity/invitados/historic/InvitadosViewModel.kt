/*
 * Runs the guest-vehicle history request on a background coroutine and publishes the result
 * through liveData for observers. Each call launches a child of parentJob, and cancelAllRequests
 * cancels that job, which stops every request still in flight.
 */
package com.galvebex.tracklogevo.ui.activity.invitados.historic

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.galvebex.tracklogevo.network.adapter.RestAdapterManager
import com.galvebex.tracklogevo.network.request.historial.HistorialRequest
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponse

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class InvitadosViewModel : ViewModel() {

    private val parentJob = Job()
    private val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Default
    private val scope = CoroutineScope(coroutineContext)

    private val repository: InvitadosRepository = InvitadosRepository(
        RestAdapterManager.api
    )
    val liveData = MutableLiveData<VehiculoResponse>()

    fun postVehiculoInvitadoHistorial(request: HistorialRequest) {
        scope.launch {
            val response = repository.postVehiculoInvitadoHistorial(request = request)
            // Uses postValue rather than setValue because this code runs on a background thread.
            liveData.postValue(response)
        }
    }

    fun cancelAllRequests() = coroutineContext.cancel()

}
