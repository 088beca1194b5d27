/*
 * Runs the fleet request on a background coroutine and publishes each response through LiveData
 * that FlotaFragment observes.
 */
package com.galvebex.tracklogevo.ui.fragment.flotas

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.galvebex.tracklogevo.network.adapter.RestAdapterManager
import com.galvebex.tracklogevo.network.response.flota.FlotaResponse

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class FlotaViewModel : ViewModel() {

    private val parentJob = Job()

    /**
     * Initializers run in declaration order, so parentJob exists before getCoroutineContext reads
     * it here.
     */
    private val scope = CoroutineScope(getCoroutineContext())

    private val repository : FlotaRepository
    private val liveData : MutableLiveData<FlotaResponse>

    private fun getCoroutineContext(): CoroutineContext {
        return parentJob + Dispatchers.Default
    }

    init {
        repository = FlotaRepository(RestAdapterManager.api)
        liveData = MutableLiveData()
    }

    fun getLiveData() = liveData

    fun getFlotas() {
        scope.launch {
            val response = repository.getFlotas()
            // postValue is used because this runs on Dispatchers.Default, off the main thread.
            liveData.postValue(response)
        }
    }

    /**
     * The new context carries the same parentJob, so this cancels every coroutine launched in
     * scope, and later launches are cancelled at once.
     */
    fun cancelAllRequests() = getCoroutineContext().cancel()

}
