package com.galvebex.tracklogevo.ui.dialog_fragment.vehiculo_configuracion

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galvebex.tracklogevo.network.adapter.RestAdapterManager
import com.galvebex.tracklogevo.network.request.vehiculo.VehiculoActualizarListaRequest
import com.galvebex.tracklogevo.network.response.StringResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Requests run on Dispatchers.Default under parentJob. Once cancelAllRequests runs, parentJob
 * stays cancelled and any later launch never starts.
 */
class VehiculoConfiguracionViewModel : ViewModel() {

    /*We create a Job Object for supervising Coroutines*/
    private val parentJob = Job()

    /*We defined our coroutine context. We will pass the
    parentJob as a parameter for our Dispatchers.Default */
    private val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Default

    /* We create our coroutineScope to attach our Coroutine coroutineContext and
    do any work inside it */
    private val scope = CoroutineScope(coroutineContext)

    /*We reference our repository, backed by the REST API*/
    private val repository: VehiculoConfiguracionRepository =
        VehiculoConfiguracionRepository(
            RestAdapterManager.api
        )

    /*  ViewModel Live Variable */
    val unitsLiveData = MutableLiveData<StringResponse>()

    fun postVehiculoActualizarLista(request: VehiculoActualizarListaRequest){
        scope.launch {
            val unitsResponse = repository.postVehiculoActualizarLista(request)
            // postValue is used because this runs off the main thread. If several results arrive
            // before the main thread handles one, only the last is delivered.
            unitsLiveData.postValue(unitsResponse)
        }
    }

    /*  Cancel Jobs*/
    fun cancelAllRequests() = coroutineContext.cancel()
}
