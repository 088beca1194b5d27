/*
 * Runs the map screen's two network requests on a background coroutine scope and posts each result
 * to its own LiveData. Callers invoke getVehiculos or getParametroCompartir and observe the
 * matching LiveData; cancelAllRequests stops the shared parent job.
 */
package com.galvebex.tracklogevo.ui.fragment.map

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.galvebex.tracklogevo.network.adapter.RestAdapterManager
import com.galvebex.tracklogevo.network.response.StringResponse
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class MapViewModel : ViewModel() {

    private val parentJob = Job()
    private val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Default
    private val scope = CoroutineScope(coroutineContext)
    private val repository: MapRepository = MapRepository(RestAdapterManager.api)

    val unitsLiveData = MutableLiveData<VehiculoResponse>()
    val compartirLiveData = MutableLiveData<StringResponse>()

    fun getVehiculos() {
        scope.launch {
            val units = repository.getVehiculos()
            // postValue is required because this coroutine runs on Dispatchers.Default, not the
            // main thread.
            unitsLiveData.postValue(units)
        }
    }

    fun getParametroCompartir() {
        scope.launch {
            val response = repository.getParametroCompartir()
            compartirLiveData.postValue(response)
        }
    }

    /**
     * This cancels parentJob itself, so pending requests stop and later launches on this scope
     * start already cancelled.
     */
    fun cancelAllRequests() = coroutineContext.cancel()

}
