/*
 * Loads the vehicle list on a background dispatcher and publishes it through unitsLiveData; every
 * coroutine runs under parentJob, so one cancel stops them all.
 */
package com.galvebex.tracklogevo.ui.activity.login

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.galvebex.tracklogevo.network.adapter.RestAdapterManager
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class VehicleViewModel : ViewModel() {

    private val parentJob = Job()
    private val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Default
    private val scope = CoroutineScope(coroutineContext)
    private val repository: VehicleRepository = VehicleRepository(RestAdapterManager.api)

    val unitsLiveData = MutableLiveData<VehiculoResponse>()

    fun getVehiculos() {
        scope.launch {
            val units = repository.getVehiculos()
            // postValue, not setValue, because this runs on a Dispatchers.Default thread;
            // observers get the value later on the main thread.
            unitsLiveData.postValue(units)
        }
    }

    /**
     * The context's Job is parentJob, so this cancels every running request, and later launches
     * from scope are cancelled at once as well.
     */
    fun cancelAllRequests() = coroutineContext.cancel()

}
