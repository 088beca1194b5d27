/*
 * Runs the login, date-check and invitation-check requests from LoginRepository on background
 * coroutines. Each result is posted to its own LiveData. All coroutines are children of one
 * parentJob, so cancelAllRequests, which onCleared also calls, stops any request still in flight
 * when the ViewModel is discarded.
 */
package com.galvebex.tracklogevo.ui.activity.login

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.galvebex.tracklogevo.network.adapter.RestAdapterManager
import com.galvebex.tracklogevo.network.request.TokenRequest
import com.galvebex.tracklogevo.network.request.invitacion.InvitacionValidarRequest
import com.galvebex.tracklogevo.network.request.usuario.UsuarioValidarFechaRequest
import com.galvebex.tracklogevo.network.response.BooleanResponse
import com.galvebex.tracklogevo.network.response.StringResponse
import com.galvebex.tracklogevo.network.response.invitacion.InvitacionResponse

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class LoginViewModel : ViewModel() {
    private val parentJob = Job()
    /**
     * The getter builds a fresh context on each read, but always around the same parentJob, so
     * scope and cancelAllRequests act on one Job.
     */
    private val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Default
    private val scope = CoroutineScope(coroutineContext)

    private val repository: LoginRepository = LoginRepository(RestAdapterManager.api)
    val loginLiveData = MutableLiveData<StringResponse>()
    val validarFechaLiveData = MutableLiveData<BooleanResponse>()
    val validarQrLiveData = MutableLiveData<InvitacionResponse>()
    // The units and window of the last QR scan, which validarFechaLiveData's answer judges. Kept
    // here so that they outlive the activity, as the answer does.
    var qrUnidades: ArrayList<Int> = ArrayList()
    var qrFechaInicio = ""
    var qrFechaFin = ""

    fun postLogin(request: TokenRequest) {
        scope.launch {
            val response: StringResponse? = repository.postLogin(request)
            // The coroutine runs on Dispatchers.Default, not the main thread, so postValue is
            // needed here instead of setValue; a null result is posted too.
            loginLiveData.postValue(response)
        }
    }

    fun postValidarFecha(request: UsuarioValidarFechaRequest) {
        scope.launch {
            val response = repository.postUsuarioValidarFecha(request)
            validarFechaLiveData.postValue(response)
        }
    }

    fun postValidarPin(request: InvitacionValidarRequest) {
        scope.launch {
            val response = repository.postInvitacion(request)
            validarQrLiveData.postValue(response)
        }
    }

    /**
     * Cancelling parentJob is permanent, so every later launch on scope is cancelled at once and
     * no result is posted.
     */
    fun cancelAllRequests() = coroutineContext.cancel()

    override fun onCleared() {
        super.onCleared()
        cancelAllRequests()
    }
}
