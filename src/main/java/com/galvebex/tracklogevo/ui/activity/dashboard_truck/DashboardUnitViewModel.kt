/*
 * Runs the single-vehicle dashboard request: postDashboardUnidad launches the repository call on
 * scope, built from parentJob and Dispatchers.Default, and posts the nullable response to liveData
 * with postValue from that background thread, so the activity's observer receives it on the main
 * thread.
 */
package com.galvebex.tracklogevo.ui.activity.dashboard_truck

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galvebex.tracklogevo.network.adapter.RestAdapterManager
import com.galvebex.tracklogevo.network.request.historial.HistorialRequest
import com.galvebex.tracklogevo.network.response.dashboard.unidad.DashboardUnidadResponse
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class DashboardUnitViewModel : ViewModel() {

    private val parentJob = Job()
    private fun getCoroutineContext(): CoroutineContext {
        return parentJob + Dispatchers.Default
    }

    private val scope = CoroutineScope(getCoroutineContext())
    private val repository = DashboardUnitRepository(RestAdapterManager.api)
    val liveData = MutableLiveData<DashboardUnidadResponse>()

    fun postDashboardUnidad(request: HistorialRequest) {
        scope.launch {
            val response = repository.postDashboardUnidad(request)
            liveData.postValue(response)
        }
    }

    /**
     * Cancelling the returned context cancels parentJob, and with it every request still running
     * on scope.
     */
    fun cancelAllRequests() = getCoroutineContext().cancel()
}
