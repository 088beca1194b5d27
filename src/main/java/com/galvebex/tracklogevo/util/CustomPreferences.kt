/*
 * Holds two app-wide constants: a location permission request code and a token key string.
 */
package com.galvebex.tracklogevo.util

class CustomPreferences {
    companion object{
        const val LOCATION_PERMISSION_REQUEST_CODE = 1
        val KEY_TOKEN_MANAGER = "TRACKLOG_EVO_TOKEN"
    }
}
