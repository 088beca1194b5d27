/*
 * Loads executive lists off the main thread and publishes them through one shared LiveData. Both
 * fetch methods launch on a scope tied to parentJob, so whichever call finishes last sets
 * liveData, and onCleared cancels any call still running.
 */
package com.galvebex.tracklogevo.ui.fragment.contact_personal

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.galvebex.tracklogevo.network.adapter.RestAdapterManager
import com.galvebex.tracklogevo.network.response.ejecutivo.EjecutivoResponse

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ContactPersonalViewModel : ViewModel() {
    private val parentJob = Job()
    /**
     * Rebuilt on each access but always holds the same parentJob, so cancelling it stops every
     * coroutine launched from scope.
     */
    private val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Default
    private val scope = CoroutineScope(coroutineContext)
    private val repository: ContactPersonalRepository = ContactPersonalRepository(RestAdapterManager.api)

    val liveData:MutableLiveData<EjecutivoResponse> = MutableLiveData<EjecutivoResponse>()

    fun getEjecutivosPersonal(){
        scope.launch {
            val response = repository.getEjecutivosPersonal()
            // postValue is needed because this runs on Dispatchers.Default, not the main thread; a
            // null response is posted as is.
            liveData.postValue(response)
        }
    }

    fun getEjecutivosGeneral(){
        scope.launch {
            val response = repository.getEjecutivosGeneral()
            liveData.postValue(response)
        }
    }

    fun cancelAllRequests() = coroutineContext.cancel()

    override fun onCleared() {
        super.onCleared()
        cancelAllRequests()
    }
}
