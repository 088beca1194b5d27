package com.galvebex.tracklogevo.network.request.dispositivo

class DispositivoRequest {
    /**
     * The device's current FCM token, the one it replaces (empty when none) and the system name.
     */
    var token: String = ""
    var tokenAnterior: String = ""
    var sistemaOperativo: String = ""
}
