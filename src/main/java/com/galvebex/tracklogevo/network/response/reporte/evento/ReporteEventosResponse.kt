/*
 * Wraps a read-only list of ReporteEventosResponseData as result, on top of whatever BaseResponse
 * contributes.
 */
package com.galvebex.tracklogevo.network.response.reporte.evento

import com.galvebex.tracklogevo.network.response.BaseResponse

class ReporteEventosResponse(
    val result: List<ReporteEventosResponseData>
) :
    BaseResponse()
