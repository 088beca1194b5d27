/*
 * Runs repository calls on a background coroutine scope and publishes each result to a LiveData
 * that the UI can observe. Both request methods launch on one scope tied to parentJob, so
 * cancelling parentJob stops every pending request, and onCleared does that when the ViewModel is
 * discarded.
 */
package com.galvebex.tracklogevo.ui.activity.reporte_detallado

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

class ReporteDetalladoViewModel : ViewModel() {
    private val parentJob = Job()
    private val scope = CoroutineScope(getCoroutineContext())
    private val generalRepository =
        ReporteDetalladoRepository(api = RestAdapterManager.api)

    val liveData = MutableLiveData<ReporteDetalladoResponse>()
    val vehiclesLiveData = MutableLiveData<VehiculoResponse>()

    private fun getCoroutineContext(): CoroutineContext {
        // Default runs the work off the main thread, so results must be delivered with postValue
        // rather than setValue.
        return parentJob + Dispatchers.Default
    }

    fun getVehiculos() {
        scope.launch {
            val response =
                generalRepository.getVehiculos()
            vehiclesLiveData.postValue(response)
        }
    }

    fun postReporteDetallado(request: HistorialRequest) {
        scope.launch {
            val response =
                generalRepository.postReporteDetallado(request)
            liveData.postValue(response)
        }
    }



    /**
     * The new context holds the same parentJob, so cancelling it cancels parentJob and all its
     * children, and later launches on scope start already cancelled.
     */
    fun cancelAllRequests() = getCoroutineContext().cancel()

    override fun onCleared() {
        super.onCleared()
        cancelAllRequests()
    }
}
