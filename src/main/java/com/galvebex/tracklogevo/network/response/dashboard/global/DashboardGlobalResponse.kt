/*
 * Wraps the global dashboard payload under the JSON "data" key, alongside the inherited status
 * code and message.
 */
package com.galvebex.tracklogevo.network.response.dashboard.global

import com.galvebex.tracklogevo.network.response.BaseResponse
import com.google.gson.annotations.SerializedName

class DashboardGlobalResponse(@SerializedName("data") val result: DashboardGlobalResponseData) :
    BaseResponse()
