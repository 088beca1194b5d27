/*
 * Wraps a read-only list of ReporteDetalladoResponseData as result, on top of whatever
 * BaseResponse contributes.
 */
package com.galvebex.tracklogevo.network.response.reporte.detallado

import com.galvebex.tracklogevo.network.response.BaseResponse

class ReporteDetalladoResponse(
    val result: List<ReporteDetalladoResponseData>
) :
    BaseResponse()
