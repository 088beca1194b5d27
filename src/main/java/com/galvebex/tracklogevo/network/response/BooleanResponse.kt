/*
 * Response whose "resultado" field is read as a Boolean, left false when absent.
 */
package com.galvebex.tracklogevo.network.response

import com.google.gson.annotations.SerializedName

class BooleanResponse : BaseResponse() {

    @SerializedName("resultado")
    var result: Boolean = false
        private set

}
