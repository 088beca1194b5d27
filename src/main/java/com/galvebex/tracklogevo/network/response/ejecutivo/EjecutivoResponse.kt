/*
 * Wraps the list of executives under the JSON "data" key with the inherited status and message.
 */
package com.galvebex.tracklogevo.network.response.ejecutivo

import com.galvebex.tracklogevo.network.response.BaseResponse
import com.google.gson.annotations.SerializedName

class EjecutivoResponse(@SerializedName("data") val result: List<EjecutivoResponseData>) :
    BaseResponse()
