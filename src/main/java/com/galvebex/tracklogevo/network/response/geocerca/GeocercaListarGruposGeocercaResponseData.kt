/*
 * Holds the "grupos" list of group names as plain strings.
 */
package com.galvebex.tracklogevo.network.response.geocerca

import com.google.gson.annotations.SerializedName

class GeocercaListarGruposGeocercaResponseData(

    @SerializedName("grupos")
    val grupos: List<String>

)
