/*
 * Runs each repository call in its own coroutine off the main thread and publishes the result to
 * the UI through a separate MutableLiveData per call. Because the coroutines run on
 * Dispatchers.Default, results are delivered with postValue rather than setValue. All launches
 * share parentJob, so cancelAllRequests stops every request still in flight at once.
 */
package com.galvebex.tracklogevo.ui.activity.reporte_eventos_geocercas

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.galvebex.tracklogevo.network.adapter.RestAdapterManager
import com.galvebex.tracklogevo.network.request.reporte.reporte_geocerca.ReporteGeocercaRequest
import com.galvebex.tracklogevo.network.response.geocerca.GeocercaListarGruposGeocercaResponse
import com.galvebex.tracklogevo.network.response.reporte.reporte_geocerca.ReporteGeocercaResponse
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponse

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ReporteEventosGeocercasViewModel : ViewModel() {


    private val parentJob = Job()
    /**
     * A new context is built on each access, but each one holds the same parentJob, so cancelling
     * through it also cancels the coroutines launched on scope.
     */
    private val coroutineContext : CoroutineContext get() = parentJob + Dispatchers.Default
    private val scope = CoroutineScope(coroutineContext)
    private val generalRepository = ReporteEventosGeocercasRepository(RestAdapterManager.api)

    val vehiclesLiveData = MutableLiveData<VehiculoResponse>()
    val geocercasGruposLiveData = MutableLiveData<GeocercaListarGruposGeocercaResponse>()
    val reporteLiveData = MutableLiveData<ReporteGeocercaResponse>()

    fun getVehiculos() {
        // Each call launches an independent coroutine, so repeated calls may finish out of order,
        // and the LiveData then holds whichever result was posted last.
        scope.launch {
            val response  = generalRepository.getVehiculos()
            vehiclesLiveData.postValue(response)
        }
    }

    fun getGeocercasGrupos() {
        scope.launch {
            val response  = generalRepository.getGeocercasGrupos()
            geocercasGruposLiveData.postValue(response)
        }
    }

    fun postReporteReporteGeocerca(request: ReporteGeocercaRequest) {
        scope.launch {
            val response  = generalRepository.postReporteReporteGeocerca(request)
            reporteLiveData.postValue(response)
        }
    }


    /**
     * Once parentJob is cancelled, later launches on scope start already cancelled, so the fetch
     * methods stop posting results for the rest of this ViewModel's life.
     */
    fun cancelAllRequests() = coroutineContext.cancel()
}
