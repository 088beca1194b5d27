/*
 * Gson-mapped status code and message that each response class extending it inherits; statusCode
 * is writable only from here.
 */
package com.galvebex.tracklogevo.network.response

import com.google.gson.annotations.SerializedName

abstract class BaseResponse {

    @SerializedName("statusCode")
    var statusCode: Int = 0
        private set

    @SerializedName("mensaje")
    val message: String = ""

}
