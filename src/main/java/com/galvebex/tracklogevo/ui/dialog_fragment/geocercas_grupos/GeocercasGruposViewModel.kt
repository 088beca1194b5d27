/*
 * Loads the geofence group list off the main thread and publishes it through LiveData for an
 * observer to read. Each load runs in a coroutine on the Default dispatcher whose parent is one
 * shared Job, so cancelAllRequests stops every pending load and any started afterwards on this
 * instance.
 */
package com.galvebex.tracklogevo.ui.dialog_fragment.geocercas_grupos

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galvebex.tracklogevo.network.adapter.RestAdapterManager
import com.galvebex.tracklogevo.network.response.geocerca.GeocercaListarGruposGeocercaResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class GeocercasGruposViewModel : ViewModel() {
    private val parentJob = Job()
    private val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Default
    private val scope = CoroutineScope(coroutineContext)
    private val generalGruposRepository: GeocercasGruposRepository =
        GeocercasGruposRepository(RestAdapterManager.api)

    val geocercasGruposLiveData = MutableLiveData<GeocercaListarGruposGeocercaResponse>()
    fun getGeocercasGrupos() {
        scope.launch {
            val response = generalGruposRepository.getGeocercasGrupos()
            // postValue, not setValue, because this runs on a Default worker thread; results
            // posted in quick succession may be merged, so observers see only the latest.
            geocercasGruposLiveData.postValue(response)
        }
    }
    fun cancelAllRequests() = coroutineContext.cancel()
}
