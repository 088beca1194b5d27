/*
 * Requests the current position off the main thread and publishes each response through a
 * LiveData. The request coroutines share one parent Job, so a single cancelAllRequests call stops
 * them all.
 */
package com.galvebex.tracklogevo.ui.activity.liveview

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.galvebex.tracklogevo.network.adapter.RestAdapterManager
import com.galvebex.tracklogevo.network.request.historial.HistorialRequest
import com.galvebex.tracklogevo.network.response.posicion.PosicionResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import kotlin.coroutines.CoroutineContext

class LiveviewViewModel : ViewModel() {

    private val parentJob = Job()
    private val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Default
    private val scope = CoroutineScope(coroutineContext)

    private val repository = LiveviewRepository(RestAdapterManager.api)
    val liveData =  MutableLiveData<PosicionResponse>()

    fun postPosicionActual(request: HistorialRequest){
        scope.launch {
            val response = repository.postPosicionActual(request)
            liveData.postValue(response)
        }
    }

    /**
     * After this call the Job stays cancelled, so later postPosicionActual calls launch nothing
     * that runs.
     */
    fun cancelAllRequests() = coroutineContext.cancel()
}
