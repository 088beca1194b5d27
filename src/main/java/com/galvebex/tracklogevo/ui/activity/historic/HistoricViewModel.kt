/*
 * Runs repository calls in coroutines on Dispatchers.Default and publishes each result through
 * LiveData, with vehicle lists going to vehiclesLiveData and historial replies going to liveData.
 * Every launch is a child of parentJob, so cancelAllRequests stops all pending requests, and later
 * launches on the cancelled scope do not run.
 */
package com.galvebex.tracklogevo.ui.activity.historic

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

class HistoricViewModel : ViewModel() {
    private val parentJob = Job()
    /**
     * The getter builds a new context on each read, but it always holds the same parentJob, so
     * cancelling it reaches every coroutine that scope launched.
     */
    private val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Default
    private val scope = CoroutineScope(coroutineContext)
    private val repository: HistoricRepository = HistoricRepository(RestAdapterManager.api)

    val liveData = MutableLiveData<VehiculoResponse>()
    val vehiclesLiveData = MutableLiveData<VehiculoResponse>()


    fun getVehiculos() {
        scope.launch {
            val response = repository.getVehiculos()
            // Uses postValue because this runs on a background dispatcher, where setValue would
            // throw.
            vehiclesLiveData.postValue(response)
        }
    }

    fun postHistorial(request: HistorialRequest) {
        scope.launch {
            val response = repository.postHistorial(request)
            liveData.postValue(response)
        }
    }

    fun cancelAllRequests() = coroutineContext.cancel()


}
