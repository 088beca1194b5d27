/*
 * Declares the HTTP endpoints the app calls, as a Retrofit interface whose methods the library
 * turns into requests at runtime. Each method maps one relative path to a GET or POST and sends
 * its request object as the serialized body. Each returns a Deferred that a coroutine awaits to
 * get a Response wrapping the parsed body. Because the result is a Response rather than the bare
 * body, a non-2xx status does not throw on await, so callers must check the status and read the
 * error body themselves. Several endpoints share request and response types, so changing one such
 * class changes the payload of every endpoint that uses it.
 */
package com.galvebex.tracklogevo.network.service

import com.galvebex.tracklogevo.network.request.TokenRequest
import com.galvebex.tracklogevo.network.request.dispositivo.DispositivoRequest
import com.galvebex.tracklogevo.network.request.geocerca.GeocercaAgregarRequest
import com.galvebex.tracklogevo.network.request.geocerca.GeocercaListarGeocercasPorGruposRequest
import com.galvebex.tracklogevo.network.request.historial.HistorialRequest
import com.galvebex.tracklogevo.network.request.invitacion.InvitacionValidarRequest
import com.galvebex.tracklogevo.network.request.invitados.VehiculoInvitadoListaRequest
import com.galvebex.tracklogevo.network.request.ocurrencia.OcurrenciaIncidenciaRequest
import com.galvebex.tracklogevo.network.request.ocurrencia.OcurrenciaIncidenciasRequest
import com.galvebex.tracklogevo.network.request.ocurrencia.OcurrenciaRequest
import com.galvebex.tracklogevo.network.request.ocurrencia.RegistrarOcurrenciaNotificacionRequest
import com.galvebex.tracklogevo.network.request.politica.PoliticaRequest
import com.galvebex.tracklogevo.network.request.reporte.eventos_geocercas.EventosGeocercasRequest
import com.galvebex.tracklogevo.network.request.reporte.reporte_geocerca.ReporteGeocercaRequest
import com.galvebex.tracklogevo.network.request.token.TokenRefreshRequest
import com.galvebex.tracklogevo.network.request.token.TokenSalirRequest
import com.galvebex.tracklogevo.network.request.usuario.UsuarioValidarFechaRequest
import com.galvebex.tracklogevo.network.request.vehiculo.VehiculoActualizarListaRequest
import com.galvebex.tracklogevo.network.response.BooleanResponse
import com.galvebex.tracklogevo.network.response.StringResponse
import com.galvebex.tracklogevo.network.response.dashboard.global.DashboardGlobalResponse
import com.galvebex.tracklogevo.network.response.dashboard.unidad.DashboardUnidadResponse
import com.galvebex.tracklogevo.network.response.ejecutivo.EjecutivoResponse
import com.galvebex.tracklogevo.network.response.flota.FlotaResponse
import com.galvebex.tracklogevo.network.response.geocerca.GeocercaListarGruposGeocercaResponse
import com.galvebex.tracklogevo.network.response.geocerca.GeocercaResponse
import com.galvebex.tracklogevo.network.response.invitacion.InvitacionResponse
import com.galvebex.tracklogevo.network.response.ocurrencia.OcurrenciaIncidenciasResponse
import com.galvebex.tracklogevo.network.response.ocurrencia.OcurrenciaResponse
import com.galvebex.tracklogevo.network.response.politica.PoliticaResponse
import com.galvebex.tracklogevo.network.response.posicion.PosicionResponse
import com.galvebex.tracklogevo.network.response.reporte.detallado.ReporteDetalladoResponse
import com.galvebex.tracklogevo.network.response.reporte.evento.ReporteEventosResponse
import com.galvebex.tracklogevo.network.response.reporte.eventos_geocercas.EventosGeocercasResponse
import com.galvebex.tracklogevo.network.response.reporte.journey.ReporteJourneyResponse
import com.galvebex.tracklogevo.network.response.reporte.reporte_geocerca.ReporteGeocercaResponse
import com.galvebex.tracklogevo.network.response.usuario.UsuarioResponse
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponse

import kotlinx.coroutines.Deferred

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Paths have no leading slash, so Retrofit resolves each one against the base URL's own path.
 * Retrofit has no built-in support for a Deferred return type, so the instance that creates this
 * interface needs a call adapter that produces one.
 */
interface CustomServices {
    @POST("usuario/validarFecha")
    fun postUsuarioValidarFecha(
        @Body request: UsuarioValidarFechaRequest
    ): Deferred<Response<BooleanResponse>>

    /**
     * The token calls here, at token/salir and at token/renovar all answer with StringResponse, so
     * a caller tells their results apart only by which method it invoked.
     */
    @POST("token")
    fun postToken(
        @Body tokenRequest: TokenRequest
    ): Deferred<Response<StringResponse>>

    @POST("invitacion")
    fun postInvitacion(
        @Body invitacionValidarRequest: InvitacionValidarRequest?
    ): Deferred<Response<InvitacionResponse>>

    @POST("token/salir")
    fun postTokenSalir(
        @Body tokenSalirRequest: TokenSalirRequest
    ): Deferred<Response<StringResponse>>

    @POST("token/renovar")
    fun postTokenRenovar(
        @Body tokenRefreshRequest: TokenRefreshRequest
    ): Deferred<Response<StringResponse>>

    @GET("usuario")
    fun getUsuario(): Deferred<Response<UsuarioResponse>>

    @GET("parametro/obtener/2")
    fun getParametroCompartir(): Deferred<Response<StringResponse>>

    @POST("dispositivo")
    fun postDispositivo(
        @Body dispositivoRequest: DispositivoRequest
    ): Deferred<Response<StringResponse>>

    @GET("vehiculo")
    fun getVehiculos(): Deferred<Response<VehiculoResponse>>

    /**
     * Retrofit converts idFlota to text and URL-encodes it into the path. For example, idFlota 7
     * requests vehiculo/listarPorFlota/7.
     */
    @GET("vehiculo/listarPorFlota/{idFlota}")
    fun getVehiculosPorFlota(@Path("idFlota") idFlota: Int): Deferred<Response<VehiculoResponse>>

    @POST("vehiculo/invitado/lista")
    fun postVehiculoInvitadoLista(
        @Body vehiculoInvitadoListaRequest: VehiculoInvitadoListaRequest
    ): Deferred<Response<VehiculoResponse>>

    @GET("politica")
    fun getPolitica(): Deferred<Response<PoliticaResponse>>

    /**
     * This takes the same HistorialRequest body as the history, report and unit-dashboard calls,
     * but its answer is parsed as PosicionResponse instead.
     */
    @POST("posicion/actual")
    fun postPosicionActual(
        @Body historialRequest: HistorialRequest
    ): Deferred<Response<PosicionResponse>>

    @POST("politica")
    fun postPolitica(
        @Body politicaRequest: PoliticaRequest
    ): Deferred<Response<StringResponse>>

    @GET("ejecutivo/general")
    fun getEjecutivosGeneral(): Deferred<Response<EjecutivoResponse>>

    @GET("ejecutivo/personal")
    fun getEjecutivosPersonal(): Deferred<Response<EjecutivoResponse>>

    @GET("flota")
    fun getFlotas(): Deferred<Response<FlotaResponse>>

    @POST("vehiculo/actualizarLista")
    fun postVehiculoActualizarLista(
        @Body vehiculoActualizarListaRequest: VehiculoActualizarListaRequest
    ): Deferred<Response<StringResponse>>

    /**
     * This and the invitado variant below send the same body and parse the same VehiculoResponse,
     * which is also what getVehiculos returns; only the path differs.
     */
    @POST("posicion/historial")
    fun postHistorial(
        @Body historialRequest: HistorialRequest
    ): Deferred<Response<VehiculoResponse>>

    @POST("posicion/invitado/historial")
    fun postVehiculoInvitadoHistorial(
        @Body historialRequest: HistorialRequest
    ): Deferred<Response<VehiculoResponse>>

    /**
     * This takes the EventosGeocercasRequest type that reporte/eventosGeocercas also uses, but
     * parses the answer as ReporteEventosResponse.
     */
    @POST("reporte/eventos")
    fun postReporteReporteEventos(
        @Body eventosGeocercasRequest: EventosGeocercasRequest?
    ): Deferred<Response<ReporteEventosResponse>>

    /**
     * The paradas and journey reports share both the HistorialRequest body and the
     * ReporteJourneyResponse type, so a change to either class affects both reports.
     */
    @POST("reporte/paradas")
    fun postReporteReporteParadas(
        @Body historialRequest: HistorialRequest
    ): Deferred<Response<ReporteJourneyResponse>>

    @POST("reporte/journey")
    fun postReporteJourney(
        @Body historialRequest: HistorialRequest
    ): Deferred<Response<ReporteJourneyResponse>>

    @GET("geocerca")
    fun getGeocercas(): Deferred<Response<GeocercaResponse>>

    /**
     * Adding and editing share the body type and the geocerca path root. A POST here with no id
     * adds a record, while postGeocercaEditar puts the id in the path; for example, id 12 posts to
     * geocerca/12.
     */
    @POST("geocerca")
    fun postGeocercaAgregar(
        @Body geocercaAgregarRequest: GeocercaAgregarRequest?
    ): Deferred<Response<StringResponse>>

    @POST("geocerca/{idGeocerca}")
    fun postGeocercaEditar(
        @Path("idGeocerca") idGeocerca: Int,
        @Body geocercaAgregarRequest: GeocercaAgregarRequest?
    ): Deferred<Response<StringResponse>>

    @POST("geocerca/{idGeocerca}/desactivar")
    fun postGeocercaDesactivar(@Path("idGeocerca") idGeocerca: Int): Deferred<Response<StringResponse>>

    @GET("geocerca/listarGruposGeocerca")
    fun getGeocercaListarGruposGeocerca(): Deferred<Response<GeocercaListarGruposGeocercaResponse>>

    @POST("geocerca/listarGeocercasPorGrupos")
    fun postGeocercaListarGeocercasPorGrupos(
        @Body geocercaListarGeocercasPorGruposRequest: GeocercaListarGeocercasPorGruposRequest
    ): Deferred<Response<GeocercaResponse>>

    @POST("ocurrencia/incidencia")
    fun postOcurrenciaIncidencia(
        @Body ocurrenciaIncidenciaRequest: OcurrenciaIncidenciaRequest
    ): Deferred<Response<StringResponse>>

    @POST("ocurrencia/incidencias")
    fun postOcurrenciaIncidencias(
        @Body ocurrenciaIncidenciasRequest: OcurrenciaIncidenciasRequest?
    ): Deferred<Response<OcurrenciaIncidenciasResponse>>

    @POST("ocurrencia/ocurrencias")
    fun postOcurrenciaOcurrencias(
        @Body ocurrenciaRequest: OcurrenciaRequest?
    ): Deferred<Response<OcurrenciaResponse>>

    @POST("ocurrencia/ocurrenciaNotificacion")
    fun postOcurrenciaOcurrenciaNotificacion(
        @Body registrarOcurrenciaNotificacionRequest: RegistrarOcurrenciaNotificacionRequest?
    ): Deferred<Response<StringResponse>>

    @POST("reporte/eventosGeocercas")
    fun postReporteEventosGeocercas(
        @Body eventosGeocercasRequest: EventosGeocercasRequest
    ): Deferred<Response<EventosGeocercasResponse>>

    @POST("geocerca/reporteGeocerca")
    fun postReporteReporteGeocerca(
        @Body reporteGeocercaRequest: ReporteGeocercaRequest?
    ): Deferred<Response<ReporteGeocercaResponse>>

    /**
     * The detallado and alarmas reports send the same HistorialRequest and parse the same
     * ReporteDetalladoResponse, so they differ only by path.
     */
    @POST("reporte/detallado")
    fun postReporteDetallado(
        @Body historialRequest: HistorialRequest
    ): Deferred<Response<ReporteDetalladoResponse>>

    @POST("reporte/alarmas")
    fun postReporteAlarmas(
        @Body historialRequest: HistorialRequest
    ): Deferred<Response<ReporteDetalladoResponse>>

    @POST("dashboard/global")
    fun postDashboardGlobal(): Deferred<Response<DashboardGlobalResponse>>

    /**
     * This reuses HistorialRequest, the same body type as the position, history and report calls
     * above.
     */
    @POST("dashboard/unidad")
    fun postDashboardUnidad(
        @Body historialRequest: HistorialRequest
    ): Deferred<Response<DashboardUnidadResponse>>
}
