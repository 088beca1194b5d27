package com.galvebex.tracklogevo.ui.fragment.contact_general

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galvebex.tracklogevo.network.adapter.RestAdapterManager
import com.galvebex.tracklogevo.network.response.ejecutivo.EjecutivoResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Work runs on Dispatchers.Default under parentJob. After cancelAllRequests that job stays
 * cancelled, so later calls launch nothing.
 */
class ContactsGeneralViewModel : ViewModel() {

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
    private val generalRepository: ContactsGeneralRepository =
        ContactsGeneralRepository(
            RestAdapterManager.api
        )

    /* ViewModel Live Variable */
    val liveData = MutableLiveData<EjecutivoResponse>()

    fun getEjecutivosPersonal() {
        scope.launch {
            val dataResponse =
                generalRepository.getEjecutivosPersonal()
            // postValue is needed here because the coroutine runs off the main thread.
            liveData.postValue(dataResponse)
        }
    }

    /**
     * This posts to the same liveData as getEjecutivosPersonal, so observers cannot tell the lists
     * apart. If both run, whichever finishes last wins.
     */
    fun getEjecutivosGeneral(){
        scope.launch {
            val dataResponse =
                generalRepository.getEjecutivosGeneral()
            liveData.postValue(dataResponse)
        }
    }

    /*  Cancel Jobs*/
    fun cancelAllRequests() = coroutineContext.cancel()

}
