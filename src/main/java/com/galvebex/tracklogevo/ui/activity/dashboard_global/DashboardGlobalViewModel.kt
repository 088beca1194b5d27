/*
 * Runs the global dashboard request on a background coroutine and hands the result to observers
 * through liveData. Every launch goes through scope, whose context is parentJob plus
 * Dispatchers.Default, so cancelling parentJob stops all pending requests; onCleared does this
 * when the ViewModel is discarded.
 */
package com.galvebex.tracklogevo.ui.activity.dashboard_global

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galvebex.tracklogevo.network.adapter.RestAdapterManager
import com.galvebex.tracklogevo.network.response.dashboard.global.DashboardGlobalResponse
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class DashboardGlobalViewModel : ViewModel() {

    private val parentJob = Job()
    private fun getCoroutineContext(): CoroutineContext {
        return parentJob + Dispatchers.Default
    }
    private val scope = CoroutineScope(getCoroutineContext())
    private val repository = DashboardGlobalRepository(RestAdapterManager.api)
    val liveData = MutableLiveData<DashboardGlobalResponse>()

    fun postDashboardGlobal() {
        scope.launch {
            val response = repository.postDashboardGlobal()
            // postValue is used because this runs on a Default dispatcher thread; observers
            // receive the nullable response later on the main thread.
            liveData.postValue(response)
        }
    }

    fun cancelAllRequests() { getCoroutineContext().cancel() }

    override fun onCleared() {
        super.onCleared()
        cancelAllRequests()
    }
}
