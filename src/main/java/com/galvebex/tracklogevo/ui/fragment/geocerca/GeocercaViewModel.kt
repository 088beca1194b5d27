/*
 * Runs the geocerca list request and the deactivate request on background coroutines and posts
 * each result to its own LiveData. All requests share parentJob, which onCleared cancels.
 */
package com.galvebex.tracklogevo.ui.fragment.geocerca

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galvebex.tracklogevo.network.adapter.RestAdapterManager
import com.galvebex.tracklogevo.network.response.StringResponse
import com.galvebex.tracklogevo.network.response.geocerca.GeocercaResponse
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class GeocercaViewModel : ViewModel() {
    private val parentJob = Job()
    /**
     * This is a getter, so each read builds a new context, but every one holds the same parentJob;
     * cancelling it stops every coroutine launched in scope.
     */
    private val coroutineContext: CoroutineContext get() = parentJob + Dispatchers.Default
    private val scope = CoroutineScope(coroutineContext)
    private val repository: GeocercaRepository = GeocercaRepository(RestAdapterManager.api)

    val geocercasLiveData = MutableLiveData<GeocercaResponse>()
    val deleteLiveData = MutableLiveData<StringResponse>()

    /**
     * Metodo general para obtener geocercas.
     */
    fun getGeocercas() {
        scope.launch {
            val modelResult = repository.getGeocercas()
            // Uses postValue because this runs on a Default thread. If two results arrive before
            // the main thread handles them, observers see only the last.
            geocercasLiveData.postValue(modelResult)
        }
    }

    /**
     * Metodo general para desactivar una geocerca.
     */
    fun postGeocercaDesactivar(idGeocerca: Int) {
        scope.launch {
            val modelResult = repository.postGeocercaDesactivar(idGeocerca)
            deleteLiveData.postValue(modelResult)
        }
    }

    /**
     * Metodo para cancelar todas las peticiones http.
     */
    fun cancelAllRequests() = coroutineContext.cancel()

    override fun onCleared() {
        super.onCleared()
        // After parentJob is cancelled, later launches in scope start already cancelled, so both
        // request methods then do nothing.
        cancelAllRequests()
    }

}
