/*
 * Runs repository requests in coroutines under one parent Job and publishes their results to two
 * LiveData objects that QRFragment observes. Cancelling that parent Job stops every request that
 * is still running.
 */
package com.galvebex.tracklogevo.ui.fragment.qr

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galvebex.tracklogevo.network.adapter.RestAdapterManager
import com.galvebex.tracklogevo.network.response.usuario.UsuarioResponse
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponse
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class QRViewModel : ViewModel() {
    private val parentJob = Job()

    private fun getCoroutineContext(): CoroutineContext {
        // Dispatchers.Default keeps the awaited network calls off the main thread.
        return parentJob + Dispatchers.Default
    }

    private val scope = CoroutineScope(getCoroutineContext())
    private val repository: QRRepository

    init {
        repository = QRRepository(RestAdapterManager.api)
    }

    val liveData = MutableLiveData<UsuarioResponse>()
    val unitsLiveData = MutableLiveData<VehiculoResponse>()

    fun getUsuario() {
        scope.launch {
            val response = repository.getUsuario()
            // postValue is used because this coroutine is not on the main thread, where setValue
            // is required.
            liveData.postValue(response)
        }
    }

    fun getVehiculos() {
        scope.launch {
            val response = repository.getVehiculos()
            unitsLiveData.postValue(response)
        }
    }

    /**
     * A freshly built context still contains parentJob, so cancelling it cancels every coroutine
     * launched in scope.
     */
    fun cancelAllRequests() = getCoroutineContext().cancel()

    override fun onCleared() {
        super.onCleared()
        // This stops outstanding requests from posting results after the owning fragment is
        // finished.
        cancelAllRequests()
    }
}
