package com.galvebex.tracklogevo.repository

import android.util.Log
import retrofit2.Response
import java.io.IOException

/**
 * safeApiCall gives the body of a successful reply. A non-2xx reply or a failed call is logged
 * with the caller's message and gives null: T has no bound, so the null reaches the caller, which
 * either passes it on or casts it.
 */
open class BaseRepository {

    @Suppress("UNCHECKED_CAST")
    suspend fun <T> safeApiCall(call: suspend () -> Response<T>, errorMessage: String = "", error: String = errorMessage): T {
        val result = try {
            safeApiResult(call)
        } catch (e: Exception) {
            Log.e("BaseRepository", "$error: $e")
            null
        }
        return when (result) {
            is Result.Success -> result.data as T
            is Result.Error -> {
                Log.e("BaseRepository", "$error: ${result.exception.message}")
                result.responseBody.close()
                null as T
            }
            else -> null as T
        }
    }

    private suspend fun <T> safeApiResult(call: suspend () -> Response<T>): Result<Any>? {
        val response = call()
        val body: Any? = response.body()
        if (response.isSuccessful && body != null) return Result.Success(body)
        return response.errorBody()?.let { Result.Error(IOException("HTTP ${response.code()}"), it) }
    }
}
