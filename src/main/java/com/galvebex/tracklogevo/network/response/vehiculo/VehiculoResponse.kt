/*
 * Gson maps the vehicle list reply's "result" array to VehiculoResponseData items, alongside
 * BaseResponse's fields.
 */
package com.galvebex.tracklogevo.network.response.vehiculo

import com.galvebex.tracklogevo.network.response.BaseResponse
import com.google.gson.annotations.SerializedName

class VehiculoResponse(
    @SerializedName("result") val result: List<VehiculoResponseData>
): BaseResponse()
