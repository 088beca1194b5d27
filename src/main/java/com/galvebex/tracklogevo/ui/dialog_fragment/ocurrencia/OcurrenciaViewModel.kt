/*
 * Runs the repository's two ocurrencia posts on background coroutines and publishes each result to
 * its own LiveData. Every launch is a child of one shared Job, so cancelAllRequests stops them all
 * together.
 */
package com.galvebex.tracklogevo.ui.dialog_fragment.ocurrencia

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.galvebex.tracklogevo.network.adapter.RestAdapterManager
import com.galvebex.tracklogevo.network.request.ocurrencia.OcurrenciaRequest
import com.galvebex.tracklogevo.network.request.ocurrencia.RegistrarOcurrenciaNotificacionRequest
import com.galvebex.tracklogevo.network.response.StringResponse
import com.galvebex.tracklogevo.network.response.ocurrencia.OcurrenciaResponse

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class OcurrenciaViewModel : ViewModel() {
    private val parentJob = Job()
    /**
     * This must stay after parentJob, because getCoroutineContext reads parentJob during
     * initialization and would find it still null.
     */
    private val scope = CoroutineScope(getCoroutineContext())
    private val repository =
        OcurrenciaRepository(RestAdapterManager.api)

    private fun getCoroutineContext(): CoroutineContext {
        return parentJob + Dispatchers.Default
    }

    val listLiveData : MutableLiveData<OcurrenciaResponse> = MutableLiveData();
    val addLiveData : MutableLiveData<StringResponse> = MutableLiveData();

    /**
     * Cancels the context's Job, which is the shared parentJob, and with it every coroutine
     * launched from scope.
     */
    fun cancelAllRequests() = getCoroutineContext().cancel()

    fun postOcurrenciaOcurrencias(request: OcurrenciaRequest){
        scope.launch {
            val response = repository.postOcurrenciaOcurrencias(request)
            // This uses postValue because it runs on a Dispatchers.Default thread, and the value
            // reaches observers later on the main thread.
            listLiveData.postValue(response)
        }
    }

    fun postOcurrenciaOcurrenciaNotificacion(request: RegistrarOcurrenciaNotificacionRequest){
        scope.launch {
            val response = repository.postOcurrenciaOcurrenciaNotificacion(request)
            addLiveData.postValue(response)
        }
    }
}
