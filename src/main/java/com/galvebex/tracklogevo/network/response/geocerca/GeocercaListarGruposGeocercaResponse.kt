/*
 * Wraps the geocerca group listing under the JSON "data" key, with the inherited status code and
 * message.
 */
package com.galvebex.tracklogevo.network.response.geocerca

import com.galvebex.tracklogevo.network.response.BaseResponse
import com.google.gson.annotations.SerializedName

class GeocercaListarGruposGeocercaResponse(@SerializedName("data") val result: GeocercaListarGruposGeocercaResponseData) :
    BaseResponse()
