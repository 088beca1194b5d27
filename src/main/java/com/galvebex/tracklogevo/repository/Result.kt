/*
 * Holds either parsed data or an exception with its raw error body.
 */
package com.galvebex.tracklogevo.repository

import okhttp3.ResponseBody

sealed class Result<out T : Any> {
    data class Success<out T : Any>(val data: T) : Result<T>()
    data class Error(val exception: Exception, val responseBody: ResponseBody) : Result<Nothing>()
}
