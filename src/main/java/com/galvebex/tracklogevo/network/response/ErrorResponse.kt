/*
 * Maps an error body's "data" object into nested string-keyed maps.
 */
package com.galvebex.tracklogevo.network.response

import com.google.gson.annotations.SerializedName
import java.util.HashMap

class ErrorResponse {

    /**
     * Reading campos when the JSON had no "data" key throws, because it is lateinit.
     */
    @SerializedName("data")
    lateinit var campos: HashMap<String, HashMap<String, Any>>

}
