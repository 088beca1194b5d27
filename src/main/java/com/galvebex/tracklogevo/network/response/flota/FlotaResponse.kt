/*
 * Wraps the fleet list found under the JSON "data" key with the inherited status and message.
 */
package com.galvebex.tracklogevo.network.response.flota

import com.galvebex.tracklogevo.network.response.BaseResponse
import com.google.gson.annotations.SerializedName

class FlotaResponse(@SerializedName("data") val result: List<FlotaResponseData>) : BaseResponse()
