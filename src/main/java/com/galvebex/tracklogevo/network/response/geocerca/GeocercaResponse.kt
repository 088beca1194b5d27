/*
 * Wraps a mutable list of geocerca entries under the JSON "data" key, plus the inherited status
 * and message.
 */
package com.galvebex.tracklogevo.network.response.geocerca

import com.galvebex.tracklogevo.network.response.BaseResponse
import com.google.gson.annotations.SerializedName

class GeocercaResponse(@SerializedName("data") val result: MutableList<GeocercaResponseData>) :
    BaseResponse()
