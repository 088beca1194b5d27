/*
 * Uses VehiculoResponseData as its single result type, so this reply has the same shape as the
 * vehicle record.
 */
package com.galvebex.tracklogevo.network.response.posicion

import com.galvebex.tracklogevo.network.response.BaseResponse
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponseData

class PosicionResponse(
    val result: VehiculoResponseData
) : BaseResponse()
