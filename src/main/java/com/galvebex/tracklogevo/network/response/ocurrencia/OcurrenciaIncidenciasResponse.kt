/*
 * Carries a list of OcurrenciaIncidenciasResponseData as result, declared var so the reference can
 * be reassigned.
 */
package com.galvebex.tracklogevo.network.response.ocurrencia

import com.galvebex.tracklogevo.network.response.BaseResponse

class OcurrenciaIncidenciasResponse(
    var result: List<OcurrenciaIncidenciasResponseData>
) : BaseResponse()
