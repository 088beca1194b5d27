/*
 * Response whose "resultado" field is read as a String, left empty when absent.
 */
package com.galvebex.tracklogevo.network.response

import com.google.gson.annotations.SerializedName

class StringResponse : BaseResponse() {

    @SerializedName("resultado")
    val result: String = ""

}
