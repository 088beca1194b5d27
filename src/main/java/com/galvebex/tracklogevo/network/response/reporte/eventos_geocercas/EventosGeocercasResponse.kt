/*
 * Gson binds a JSON reply's "result" array to a list of EventosGeocercasResponseData rows, with
 * the other fields inherited from BaseResponse.
 */
package com.galvebex.tracklogevo.network.response.reporte.eventos_geocercas

import com.galvebex.tracklogevo.network.response.BaseResponse
import com.google.gson.annotations.SerializedName

class EventosGeocercasResponse(

    @SerializedName("result")
    val result: List<EventosGeocercasResponseData>

) : BaseResponse()
