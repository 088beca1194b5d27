/*
 * Gson maps the geocerca report's "result" array into ReporteGeocercaResponseData rows, alongside
 * BaseResponse's fields.
 */
package com.galvebex.tracklogevo.network.response.reporte.reporte_geocerca

import com.galvebex.tracklogevo.network.response.BaseResponse
import com.google.gson.annotations.SerializedName

class ReporteGeocercaResponse(

    @SerializedName("result")
    val result: List<ReporteGeocercaResponseData>

) : BaseResponse()
