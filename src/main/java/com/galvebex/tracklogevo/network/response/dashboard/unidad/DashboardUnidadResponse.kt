/*
 * Wraps a single unit's dashboard figures from the JSON "data" key, plus the inherited status and
 * message.
 */
package com.galvebex.tracklogevo.network.response.dashboard.unidad

import com.galvebex.tracklogevo.network.response.BaseResponse
import com.google.gson.annotations.SerializedName

class DashboardUnidadResponse(@SerializedName("data") val result: DashboardUnidadResponseData) :
    BaseResponse()
