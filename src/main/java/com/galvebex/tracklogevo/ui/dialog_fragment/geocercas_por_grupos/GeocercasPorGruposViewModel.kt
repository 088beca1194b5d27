/*
 * Runs the group geofence request off the main thread and publishes its result to observers. Each
 * call to postGeocercaListarGeocercasPorGrupos launches a child of parentJob on
 * Dispatchers.Default, waits for the repository, and puts the response into
 * geocercasGruposLiveData. cancelAllRequests cancels parentJob, which cancels every such child,
 * and no launch made afterwards on this scope will run.
 */
package com.galvebex.tracklogevo.ui.dialog_fragment.geocercas_por_grupos

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galvebex.tracklogevo.network.adapter.RestAdapterManager
import com.galvebex.tracklogevo.network.request.geocerca.GeocercaListarGeocercasPorGruposRequest
import com.galvebex.tracklogevo.network.response.geocerca.GeocercaResponse
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class GeocercasPorGruposViewModel  : ViewModel() {
    private val parentJob = Job()
    private val scope = CoroutineScope(getCoroutineContext())
    private val generalPorGruposRepository = GeocercasPorGruposRepository(RestAdapterManager.api)
    val geocercasGruposLiveData = MutableLiveData<GeocercaResponse>()

    private fun getCoroutineContext(): CoroutineContext {
        return parentJob + Dispatchers.Default
    }

    fun postGeocercaListarGeocercasPorGrupos(request: GeocercaListarGeocercasPorGruposRequest) {

        scope.launch {
            val response = generalPorGruposRepository.postGeocercaListarGeocercasPorGrupos(request)
            // postValue is used because this runs on a Default worker thread, and observers
            // receive the value on the main thread.
            geocercasGruposLiveData.postValue(response)
        }
    }


    fun cancelAllRequests() {
        getCoroutineContext().cancel()
    }

}
