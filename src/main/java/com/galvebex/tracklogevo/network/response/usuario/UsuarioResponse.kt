/*
 * Wraps a single UsuarioResponseData object under "result", unlike the list-based report replies,
 * plus BaseResponse's fields.
 */
package com.galvebex.tracklogevo.network.response.usuario

import com.galvebex.tracklogevo.network.response.BaseResponse
import com.google.gson.annotations.SerializedName

class UsuarioResponse(

    @SerializedName("result")
    val result: UsuarioResponseData

) : BaseResponse()
