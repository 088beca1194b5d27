/*
 * Runs the stops report screen's network requests on background coroutines and publishes the
 * results through LiveData. Each public fetch launches in a scope built on parentJob and
 * Dispatchers.Default. It calls the repository and posts the result to vehiclesLiveData or
 * reporteLiveData for observers. cancelAllRequests ends that work through the shared job.
 */
package com.galvebex.tracklogevo.ui.activity.reporte_paradas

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

class ReporteParadasViewModel : ViewModel() {
    private val parentJob = Job()
    /**
     * This is a getter, but every read combines the same parentJob, so scope and cancelAllRequests
     * act on one job.
     */
    private val coroutineContext: CoroutineContext get() = parentJob + Dispatchers.Default
    private val scope = CoroutineScope(coroutineContext)
    private val generalRepository: ReporteParadasRepository = ReporteParadasRepository(RestAdapterManager.api)

    val vehiclesLiveData = MutableLiveData<VehiculoResponse>()
    val reporteLiveData = MutableLiveData<ReporteJourneyResponse>()

    fun getVehiculos() {
        scope.launch {
            val response = generalRepository.getVehiculos()
            // Uses postValue, not setValue, because this coroutine runs on a Default worker
            // thread. Observers receive the value later on the main thread, and only the latest
            // one if several arrive first.
            vehiclesLiveData.postValue(response)
        }
    }

    fun postReporteReporteParadas(request: HistorialRequest) {
        scope.launch {
            val response = generalRepository.postReporteReporteParadas(request)
            reporteLiveData.postValue(response)
        }
    }

    /**
     * Cancelling parentJob stops every coroutine launched through scope. Because scope holds that
     * same job, any later launch from getVehiculos or postReporteReporteParadas does not run.
     */
    fun cancelAllRequests() = coroutineContext.cancel()
}
