/*
 * Loads a fleet's vehicles and a sharing parameter in the background and passes the results to
 * observers through LiveData. Each fetch launches a coroutine on the default dispatcher under one
 * parent job, waits for the repository and posts the result. cancelAllRequests stops them all by
 * cancelling that job.
 */
package com.galvebex.tracklogevo.ui.activity.liveview_flota

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.galvebex.tracklogevo.network.adapter.RestAdapterManager
import com.galvebex.tracklogevo.network.response.StringResponse
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponse

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class LiveViewFlotaModel : ViewModel() {
    private val parentJob = Job()
    private val coroutineContext: CoroutineContext
    get() = parentJob + Dispatchers.Default

    private val scope = CoroutineScope(coroutineContext)

    private val repository: LiveViewFlotaRepository = LiveViewFlotaRepository(RestAdapterManager.api)

    val unitsLiveData = MutableLiveData<VehiculoResponse>()
    val compartirLiveData = MutableLiveData<StringResponse>()

    fun getVehiculosPorFlota(idFlota:Int) {
        scope.launch {
            val vehiculosResponse = repository.getVehiculosPorFlota(idFlota)
            // postValue is used because this runs off the main thread; a null result from the
            // repository is posted as is.
            unitsLiveData.postValue(vehiculosResponse)
        }
    }

    fun getParametroCompartir(){
        scope.launch {
            val compartirResponse = repository.getParametroCompartir()
            compartirLiveData.postValue(compartirResponse)
        }
    }

    /**
     * This cancels the parent job itself, so coroutines launched later in this scope are cancelled
     * at once.
     */
    fun cancelAllRequests() = coroutineContext.cancel()
}
