package com.galvebex.tracklogevo.network.request.token

/**
 * Single mutable token string, which stays empty until the caller assigns it.
 */
class TokenRefreshRequest {
    var token : String = ""
}
