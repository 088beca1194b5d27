/*
 * Runs the repository's two calls off the main thread and publishes their results to observers
 * through LiveData. Each public method launches a coroutine on Dispatchers.Default under one
 * shared parent Job, awaits the repository and posts the result, possibly null, to its own
 * LiveData. onCleared cancels that Job to stop requests that are still running.
 */
package com.galvebex.tracklogevo.ui.activity.reporte_journey

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.galvebex.tracklogevo.network.adapter.RestAdapterManager
import com.galvebex.tracklogevo.network.request.historial.HistorialRequest
import com.galvebex.tracklogevo.network.response.reporte.journey.ReporteJourneyResponse
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponse

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ReporteJourneyViewModel : ViewModel() {

    private val parentJob = Job()

    /**
     * Builds a fresh context on each read, but every one shares parentJob.
     */
    private val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Default

    private val scope = CoroutineScope(coroutineContext)

    private val generalRepository =
        ReporteJourneyRepository(
            RestAdapterManager.api
        )

    val liveData = MutableLiveData<ReporteJourneyResponse>()
    val vehiclesLiveData = MutableLiveData<VehiculoResponse>()

    fun getVehiculos() {
        scope.launch {
            val response = generalRepository.getVehiculos()
            // postValue is used because this runs on a Default worker thread.
            vehiclesLiveData.postValue(response)
        }
    }

    fun postReporteJourney(request: HistorialRequest) {
        scope.launch {
            val response = generalRepository.postReporteJourney(request)
            liveData.postValue(response)
        }
    }

    /**
     * Cancels parentJob, so later launches on scope never run their bodies.
     */
    fun cancelAllRequests() = coroutineContext.cancel()

    override fun onCleared() {
        super.onCleared()
        cancelAllRequests()
    }

}
