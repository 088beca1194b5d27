/*
 * Runs each request on a background coroutine and publishes its result through a matching LiveData
 * that callers observe before invoking the request method. Every coroutine is a child of one
 * parent job running on Dispatchers.Default, so cancelAllRequests stops all of them at once.
 * Results use postValue because they arrive off the main thread.
 */
package com.galvebex.tracklogevo.ui.activity.main

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.galvebex.tracklogevo.network.adapter.RestAdapterManager
import com.galvebex.tracklogevo.network.request.dispositivo.DispositivoRequest
import com.galvebex.tracklogevo.network.request.politica.PoliticaRequest
import com.galvebex.tracklogevo.network.request.token.TokenSalirRequest
import com.galvebex.tracklogevo.network.response.StringResponse
import com.galvebex.tracklogevo.network.response.politica.PoliticaResponseData

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import javax.net.ssl.HttpsURLConnection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class MainViewModel : ViewModel() {
    /**
     * Parent of every coroutine launched through scope; once it is cancelled, scope starts nothing
     * new.
     */
    private val parentJob = Job()
    /**
     * Reads the getter declared below during construction, which works because parentJob is
     * declared first and is already set.
     */
    private val scope = CoroutineScope(coroutineContext)
    private val repository = MainRepository(RestAdapterManager.api)
    private val dispositivoLiveData = MutableLiveData<StringResponse>()
    private val salirLiveData = MutableLiveData<StringResponse>()
    private val archivoLiveData = MutableLiveData<InputStream?>()
    private val politicaLiveData = MutableLiveData<PoliticaResponseData>()
    private val politicaRegistrarLiveData = MutableLiveData<String>()

    /**
     * Builds a new context on each read, but each one holds the same parentJob, so cancelling any
     * of them cancels that job.
     */
    private val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Default

    fun getDispositivoLiveData(): MutableLiveData<StringResponse> {
        return dispositivoLiveData
    }

    fun postDispositivo(request: DispositivoRequest) {
        // postValue hands the response to the main thread; if two responses are posted before
        // delivery, observers see only the later one.
        scope.launch {
            val dispositivoResponse = repository.postDispositivo(request)
            getDispositivoLiveData().postValue(dispositivoResponse)
        }
    }

    fun getSalirLiveData(): MutableLiveData<StringResponse> {
        return salirLiveData
    }

    fun postTokenSalir(request : TokenSalirRequest) {
        scope.launch {
            val salirResponse = repository.postTokenSalir(request)
            getSalirLiveData().postValue(salirResponse)
        }
    }

    fun getArchivoLiveData(): MutableLiveData<InputStream?> {
        return archivoLiveData
    }

    fun getFile(url: String) {
        scope.launch {
            var archivo : InputStream?= null
            try {
                val conn = URL(url).openConnection() as HttpsURLConnection
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    // The stream is posted open and unread, so the observer must read and close
                    // it.
                    archivo = BufferedInputStream(conn.inputStream)
                }
            }catch (e: IOException){
                e.printStackTrace()
            }
            // null is posted when the download failed
            getArchivoLiveData().postValue(archivo)
        }
    }

    fun getPoliticaLiveData(): MutableLiveData<PoliticaResponseData> {
        return politicaLiveData
    }

    fun getPolitica() {
        scope.launch {
            val politicaResponse = repository.getPolitica()
            // A null response posts null instead of skipping the update, so observers must handle
            // null.
            getPoliticaLiveData().postValue(politicaResponse?.result)
        }
    }

    fun getPoliticaRegistrarLiveData(): MutableLiveData<String> {
        return politicaRegistrarLiveData
    }

    fun postPolitica(request: PoliticaRequest) {
        scope.launch {
            val politicaResponse = repository.postPolitica(request)
            getPoliticaRegistrarLiveData().postValue(politicaResponse?.result)
        }
    }

    /**
     * Cancels parentJob, so later calls to the request methods launch nothing.
     */
    fun cancelAllRequests() = coroutineContext.cancel()
}
