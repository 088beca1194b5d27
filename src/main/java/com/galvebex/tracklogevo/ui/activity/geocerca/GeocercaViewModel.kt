/*
 * Runs geocerca add and edit calls on a background coroutine scope and posts every result into one
 * shared liveData, so observers cannot tell which call a value came from.
 */
package com.galvebex.tracklogevo.ui.activity.geocerca

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.galvebex.tracklogevo.network.adapter.RestAdapterManager
import com.galvebex.tracklogevo.network.request.geocerca.GeocercaAgregarRequest
import com.galvebex.tracklogevo.network.response.StringResponse

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class GeocercaViewModel : ViewModel() {
    private val parentJob = Job()
    /**
     * A new context is built on each access, but all of them hold the same parentJob, so scope and
     * cancelAllRequests share one job.
     */
    private val coroutineContext: CoroutineContext get() = parentJob + Dispatchers.Default
    private val scope = CoroutineScope(coroutineContext)
    private val repository = GeocercaRepository(RestAdapterManager.api)
    val liveData =  MutableLiveData<StringResponse>()

    fun postGeocercaAgregar(request: GeocercaAgregarRequest){

        scope.launch {
            val response = repository.postGeocercaAgregar(request)
            // postValue is used because this runs on a Default worker thread, and a failed call
            // posts null.
            liveData.postValue(response)
        }

    }

    fun postGeocercaEditar(idGeocerca:Int,request: GeocercaAgregarRequest){

        scope.launch {
            val response = repository.postGeocercaEditar(idGeocerca,request)
            liveData.postValue(response)
        }

    }

    /**
     * Cancelling parentJob also cancels scope, so any later post call launches nothing.
     */
    fun cancelAllRequests() = coroutineContext.cancel()

}
