/*
 * Pairs one PoliticaResponseData result with whatever BaseResponse contributes.
 */
package com.galvebex.tracklogevo.network.response.politica

import com.galvebex.tracklogevo.network.response.BaseResponse

class PoliticaResponse(
    val result: PoliticaResponseData
) : BaseResponse()
