/*
 * Gson maps the journey reply's "result" array to ReporteJourneyResponseData items, one per
 * element, alongside BaseResponse's fields.
 */
package com.galvebex.tracklogevo.network.response.reporte.journey

import com.galvebex.tracklogevo.network.response.BaseResponse
import com.google.gson.annotations.SerializedName

class ReporteJourneyResponse(

    @SerializedName("result")
    val result: List<ReporteJourneyResponseData>

): BaseResponse()
