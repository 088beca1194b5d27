/*
 * Carries a list of OcurrenciaResponseData as result, declared var, on top of whatever
 * BaseResponse contributes.
 */
package com.galvebex.tracklogevo.network.response.ocurrencia

import com.galvebex.tracklogevo.network.response.BaseResponse

class OcurrenciaResponse(
    var result: List<OcurrenciaResponseData>
) : BaseResponse()
