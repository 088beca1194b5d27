/*
 * Runs the repository's two calls on a background coroutine scope and posts each result to its own
 * MutableLiveData for observers. Both launches share one parentJob, so cancelAllRequests stops
 * every pending call at once. Once that job is cancelled, later launches from this scope do not
 * run.
 */
package com.galvebex.tracklogevo.ui.activity.reporte_eventos

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.galvebex.tracklogevo.network.adapter.RestAdapterManager
import com.galvebex.tracklogevo.network.request.reporte.eventos_geocercas.EventosGeocercasRequest
import com.galvebex.tracklogevo.network.response.reporte.evento.ReporteEventosResponse
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponse

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ReporteEventosViewModel : ViewModel() {

    private val parentJob = Job()

    /**
     * A new context is built on every read, but each one wraps the same parentJob.
     */
    private val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Default

    /**
     * Built once, so every launch becomes a child of parentJob.
     */
    private val scope = CoroutineScope(coroutineContext)

    private val generalRepository: ReporteEventosRepository = ReporteEventosRepository(
        RestAdapterManager.api
    )

    private val vehiclesLiveData: MutableLiveData<VehiculoResponse> = MutableLiveData()
    fun getVehiclesLiveData(): MutableLiveData<VehiculoResponse> {
        return vehiclesLiveData
    }

    fun getVehiculos() {
        scope.launch {
            val response = generalRepository.getVehiculos()
            // Runs on Dispatchers.Default, so postValue is used, and a null response is posted as
            // null.
            vehiclesLiveData.postValue(response)
        }
    }

    private val reporteLiveData: MutableLiveData<ReporteEventosResponse> = MutableLiveData()
    fun getReporteLiveData(): MutableLiveData<ReporteEventosResponse> {
        return reporteLiveData
    }

    fun postReporteReporteEventos(request: EventosGeocercasRequest) {
        scope.launch {
            val response = generalRepository.postReporteReporteEventos(request)
            // Back-to-back posts before the main thread runs deliver only the last value.
            reporteLiveData.postValue(response)
        }
    }

    fun cancelAllRequests(){
        // Cancelling this context cancels parentJob and all its children.
        coroutineContext.cancel()
    }
}
