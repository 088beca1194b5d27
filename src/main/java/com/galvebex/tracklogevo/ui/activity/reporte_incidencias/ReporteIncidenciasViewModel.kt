/*
 * Runs the incident-report repository calls off the main thread and publishes their results
 * through LiveData: each post method launches a coroutine in one scope tied to parentJob, awaits
 * the repository and posts the result to its own field.
 */
package com.galvebex.tracklogevo.ui.activity.reporte_incidencias

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galvebex.tracklogevo.network.adapter.RestAdapterManager
import com.galvebex.tracklogevo.network.request.ocurrencia.OcurrenciaIncidenciaRequest
import com.galvebex.tracklogevo.network.request.ocurrencia.OcurrenciaIncidenciasRequest
import com.galvebex.tracklogevo.network.response.StringResponse
import com.galvebex.tracklogevo.network.response.ocurrencia.OcurrenciaIncidenciasResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class ReporteIncidenciasViewModel : ViewModel() {

    private val parentJob = Job()
    /**
     * parentJob must stay declared above this line, because this initializer reads it through the
     * coroutineContext getter.
     */
    private val scope = CoroutineScope(coroutineContext)
    private val generalRepository: ReporteIncidenciasRepository = ReporteIncidenciasRepository(RestAdapterManager.api)

    val liveData = MutableLiveData<OcurrenciaIncidenciasResponse>()
    val registrarCalificacionLiveData = MutableLiveData<StringResponse>()


    private val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Default

    fun postOcurrenciaIncidencias(request: OcurrenciaIncidenciasRequest) {
        scope.launch {
            val result = generalRepository.postOcurrenciaIncidencias(request);
            // postValue is used because this coroutine runs on Dispatchers.Default, not the main
            // thread.
            liveData.postValue(result)
        }
    }

    fun postOcurrenciaIncidencia(request: OcurrenciaIncidenciaRequest) {
        scope.launch {
            val result = generalRepository.postOcurrenciaIncidencia(request);
            registrarCalificacionLiveData.postValue(result)
        }
    }

    /**
     * Cancels parentJob and every child still running; the job stays cancelled, so coroutines
     * launched in scope afterwards never run.
     */
    fun cancelAllRequests() = coroutineContext.cancel()
}
