/*
 * Runs the repository calls on background coroutines and publishes their results through LiveData
 * for observers. Every fetch launches in one scope tied to parentJob, so cancelAllRequests stops
 * all of them together.
 */
package com.galvebex.tracklogevo.ui.activity.reporte_alarmas

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.galvebex.tracklogevo.network.adapter.RestAdapterManager
import com.galvebex.tracklogevo.network.request.historial.HistorialRequest
import com.galvebex.tracklogevo.network.response.reporte.detallado.ReporteDetalladoResponse
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponse

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ReporteAlarmasViewModel : ViewModel() {
    private val parentJob = Job()
    /**
     * Built once from parentJob, so every coroutine launched here is a child of that Job.
     */
    private val scope = CoroutineScope(getCoroutineContext())
    private val generalRepository =
        ReporteAlarmasRepository(
            RestAdapterManager.api
        )
    val liveData = MutableLiveData<ReporteDetalladoResponse>()
    val vehiclesLiveData = MutableLiveData<VehiculoResponse>()


    private fun getCoroutineContext(): CoroutineContext {
        return parentJob + Dispatchers.Default
    }

    fun getVehiculos() {
        scope.launch {
            val data = generalRepository.getVehiculos()
            // postValue is needed because this coroutine runs on Dispatchers.Default, off the main
            // thread.
            vehiclesLiveData.postValue(data)
        }
    }

    fun postReporteAlarmas(request: HistorialRequest) {
        scope.launch {
            val data = generalRepository.postReporteAlarmas(request)
            liveData.postValue(data)
        }
    }

    /**
     * Cancelling the combined context cancels parentJob. After that the scope starts nothing new,
     * so later calls to getVehiculos or postReporteAlarmas never run their blocks.
     */
    fun cancelAllRequests() = getCoroutineContext().cancel()
}
