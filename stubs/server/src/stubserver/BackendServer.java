// Stand-in replacement of the app's REST backend, for runs and tests.
// A small in-memory server on the JDK's com.sun.net.httpserver with Gson, serving the 39 endpoints
// of network/service/CustomServices.kt under /api/ (the contract is the app's own use of them, with the
// JSON keys being the Gson @SerializedName names of the app's response models).
//
// Seeded data (stubs/server/seed.json, times relative to the day the server starts):
//   users     demo / demo123   (idUsuario 1001, "Transportes Demo S.A.C.", executive EJ001)
//             flota2 / clave123 (idUsuario 1002, "Logística Sur E.I.R.L.", executive EJ002)
//   vehicles  of demo:   101 ABC-101, 102 ABC-102, 103 ABC-103 (fleet 10 "Norte"),
//                        104 DEF-104, 105 DEF-105 (fleet 11 "Sur");
//             of flota2: 201 XYZ-201, 202 XYZ-202 (fleet 20 "Principal").
//   positions 101, 102, 103, 201, 202 have full days today and yesterday (101: the last 7 days,
//             102: the last 4), routes 07:00-~17:00 with stops and engine on/off, and report
//             every 30 min while parked, so they stay "fresh". 104 has today/yesterday data but
//             stops reporting 3 h before the server started; 105 has days -3..-1 and stops 30 h
//             before the start. Today's routes are seeded for the whole day: reports over a day
//             window return all of it, while "last position" (vehicle lists, posicion/actual,
//             dashboard/global) is the newest position not after now.
//   events    Pánico: 102 today ~10:15, 101 yesterday ~11:20; Batería desconectada: 103 yesterday
//             ~15:30; speed excesses on 101 (limit 80) and 102 (limit 90) every day they run.
//   PINs      123456 valid (yesterday 00:00 to 7 days ahead, vehicles 101,102); 654321 expired;
//             777777 not yet valid; any other PIN answers id 0.
//   policy    1 (v1.0) pending for demo, already accepted by flota2.
//   geofences demo: 1 Almacén Central, 2 Cliente A, 3 Cliente B, 4 Taller, 5 Antigua Base (inactive);
//             flota2: 6 Planta Callao.
//
// "Today" is the day the server started (restart it to move to a new day). A HistorialRequest
// horaFin "HH:mm:00" covers that whole minute. orientacion uses the 16 points N NNE ... SSW SW WSW
// W WNW NW NNW, the strings util/BitmapHelper.kt compares (it maps them to drawables sso..nno).
//
// Run: java -cp <classes>:gson-2.8.6.jar stubserver.BackendServer [port]   (default 5020, from the
// project root so that stubs/server/seed.json resolves; -Dbackend.seed=<file> overrides it).
// Other system properties: backend.tokenTtlSeconds (JWT lifetime, default 3600),
// backend.zone (time zone, default the JVM's), backend.log=true (log each request).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves the app's REST calls: atender turns each result into a JSON reply, 503 while caido is set
 * and 500 on an exception. despachar strips /api/ and trailing slashes, takes the first registered
 * route whose pattern fully matches and whose method agrees (405 if only the method differs, else
 * 404), and reads the body as a JSON object, empty meaning {}. Under the store's lock, non-public
 * routes need a bearer JWT signed with this instance's random key, for a session that is not
 * revoked, past its 30-day limit or renewed more than 60 s ago.
 */
public final class BackendServer {

    private static final long GRACIA_RENOVACION = 60;
    private static final long VIDA_MAXIMA_SESION = 30L * 86400;

    private final HttpServer http;
    private final ExecutorService pool;
    private Store store;
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final byte[] secreto;
    private final long tokenTtl;
    private final boolean log;
    private final Map<String, Sesion> sesiones = new HashMap<String, Sesion>();
    private final List<Ruta> rutas = new ArrayList<Ruta>();
    /** Test hook: while true, every request answers 503, as a backend that is down does. */
    public volatile boolean caido;

    private static final class Sesion {
        String jti;
        int idUsuario;
        String familia;
        long expiraMax;
        boolean revocada;
        String sucesor;
        long reemplazadaEn;
    }

    private interface Accion {
        Respuesta run(Peticion q) throws Exception;
    }

    private static final class Ruta {
        final String metodo;
        final Pattern patron;
        final boolean publica;
        final Accion accion;

        Ruta(String metodo, String patron, boolean publica, Accion accion) {
            this.metodo = metodo;
            this.patron = Pattern.compile(patron);
            this.publica = publica;
            this.accion = accion;
        }
    }

    private static final class Peticion {
        JsonObject body;
        Matcher params;
        String bearer;
        int idUsuario;
        long now;
    }

    private static final class Respuesta {
        final int code;
        final Object body;

        Respuesta(int code, Object body) {
            this.code = code;
            this.body = body;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Life cycle
    // ---------------------------------------------------------------------------------------

    private BackendServer(int port) throws IOException {
        reset();
        this.tokenTtl = Long.getLong("backend.tokenTtlSeconds", 3600L);
        this.log = Boolean.getBoolean("backend.log");
        this.secreto = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
        definirRutas();
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::atender);
        http.start();
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free port) with the seed loaded. */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reloads the seed and forgets every session, so that each test starts from the same data. */
    public synchronized void reset() {
        try {
            String seed = System.getProperty("backend.seed", "stubs/server/seed.json");
            String z = System.getProperty("backend.zone");
            ZoneId zone = z == null || z.isEmpty() ? ZoneId.systemDefault() : ZoneId.of(z);
            store = Store.load(Paths.get(seed), zone, System.currentTimeMillis() / 1000);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        sesiones.clear();
        caido = false;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The base URL the app's Retrofit should use, e.g. http://127.0.0.1:5020/api/ */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/api/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5020;
        if (System.getProperty("backend.log") == null) System.setProperty("backend.log", "true");
        BackendServer s = start(port);
        System.out.println("Backend stand-in listening on " + s.getBaseUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------------------------------
    // HTTP plumbing
    // ---------------------------------------------------------------------------------------

    private void atender(HttpExchange ex) throws IOException {
        Respuesta r;
        String metodo = ex.getRequestMethod().toUpperCase();
        String path = ex.getRequestURI().getPath();
        try {
            r = caido ? new Respuesta(503, error(503, "Servicio no disponible")) : despachar(ex, metodo, path);
        } catch (Exception e) {
            e.printStackTrace();
            r = new Respuesta(500, error(500, "Error interno: " + e));
        }
        byte[] out = gson.toJson(r.body).getBytes(StandardCharsets.UTF_8);
        if (log) System.out.println(metodo + " " + path + " -> " + r.code);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(r.code, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private Respuesta despachar(HttpExchange ex, String metodo, String path) throws Exception {
        if (!path.startsWith("/api/")) return new Respuesta(404, error(404, "Ruta no encontrada"));
        String rel = path.substring(5);
        while (rel.endsWith("/")) rel = rel.substring(0, rel.length() - 1);
        Ruta ruta = null;
        Matcher m = null;
        boolean otroMetodo = false;
        for (Ruta r : rutas) {
            Matcher mm = r.patron.matcher(rel);
            if (!mm.matches()) continue;
            if (!r.metodo.equals(metodo)) {
                otroMetodo = true;
                continue;
            }
            ruta = r;
            m = mm;
            break;
        }
        if (ruta == null) {
            return otroMetodo ? new Respuesta(405, error(405, "Método no permitido"))
                    : new Respuesta(404, error(404, "Ruta no encontrada"));
        }
        Peticion q = new Peticion();
        q.params = m;
        q.now = System.currentTimeMillis() / 1000;
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) q.bearer = auth.substring(7).trim();
        String raw = leer(ex.getRequestBody());
        if (raw.trim().isEmpty()) {
            q.body = new JsonObject();
        } else {
            try {
                JsonElement el = JsonParser.parseString(raw);
                if (!el.isJsonObject()) return new Respuesta(400, error(400, "Se esperaba un objeto JSON"));
                q.body = el.getAsJsonObject();
            } catch (Exception e) {
                return new Respuesta(400, error(400, "JSON inválido"));
            }
        }
        synchronized (store) {
            if (!ruta.publica) {
                Sesion s = sesionDeBearer(q.bearer, q.now);
                if (s == null) return new Respuesta(401, error(401, "No autorizado"));
                q.idUsuario = s.idUsuario;
            }
            return ruta.accion.run(q);
        }
    }

    private static String leer(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        return new String(bo.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, Object> error(int code, String mensaje) {
        return Calc.map("statusCode", code, "mensaje", mensaje);
    }

    /** The envelope: statusCode, mensaje and the payload under the response class's Gson name. */
    private static Respuesta ok(String clave, Object payload) {
        return new Respuesta(200, Calc.map("statusCode", 200, "mensaje", "OK", clave, payload));
    }

    // Keys of the envelopes (the @SerializedName of each response class's result property).
    private static final String RESULTADO = "resultado"; // StringResponse, BooleanResponse
    private static final String DATA = "data";           // Dashboard*, Ejecutivo, Flota, Geocerca*
    private static final String RESULT = "result";       // every other response class

    // ---------------------------------------------------------------------------------------
    // Request body readers (lenient: numbers as strings and strings as numbers)
    // ---------------------------------------------------------------------------------------

    private static JsonElement campo(JsonObject o, String k) {
        if (o.has(k)) return o.get(k);
        for (Map.Entry<String, JsonElement> e : o.entrySet()) if (e.getKey().equalsIgnoreCase(k)) return e.getValue();
        return null;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = campo(o, k);
        if (e == null || e.isJsonNull()) return "";
        if (e.isJsonPrimitive()) return e.getAsString();
        return e.toString();
    }

    private static Double dbl(JsonObject o, String k) {
        JsonElement e = campo(o, k);
        if (e == null || !e.isJsonPrimitive()) return null;
        try {
            return e.getAsDouble();
        } catch (Exception ex) {
            return null;
        }
    }

    private static Long lng(JsonObject o, String k) {
        Double d = dbl(o, k);
        return d == null ? null : (long) Math.floor(d);
    }

    private static Boolean bool(JsonObject o, String k) {
        JsonElement e = campo(o, k);
        if (e == null || !e.isJsonPrimitive()) return null;
        String s = e.getAsString().trim();
        if (s.equalsIgnoreCase("true") || s.equals("1")) return true;
        if (s.equalsIgnoreCase("false") || s.equals("0")) return false;
        return null;
    }

    private static List<String> lista(JsonObject o, String k) {
        List<String> out = new ArrayList<String>();
        JsonElement e = campo(o, k);
        if (e == null || e.isJsonNull()) return out;
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) if (x.isJsonPrimitive()) out.add(x.getAsString().trim());
        } else if (e.isJsonPrimitive()) {
            for (String s : e.getAsString().split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------
    // JWT and sessions
    // ---------------------------------------------------------------------------------------

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private byte[] hmac(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secreto, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private String firmar(Sesion s, long now) throws Exception {
        Store.Usuario u = store.usuario(s.idUsuario);
        JsonObject h = new JsonObject();
        h.addProperty("alg", "HS256");
        h.addProperty("typ", "JWT");
        JsonObject p = new JsonObject();
        p.addProperty("jti", s.jti);
        p.addProperty("sub", String.valueOf(s.idUsuario));
        p.addProperty("nombreUsuario", u == null ? "" : u.nombreUsuario);
        p.addProperty("iat", now);
        p.addProperty("nbf", now);
        p.addProperty("exp", now + tokenTtl);
        String sinFirma = b64(h.toString().getBytes(StandardCharsets.UTF_8)) + "." + b64(p.toString().getBytes(StandardCharsets.UTF_8));
        return sinFirma + "." + b64(hmac(sinFirma));
    }

    /** The payload of a JWT signed by this server (expired or not), or null. */
    private JsonObject verificar(String jwt) {
        try {
            if (jwt == null) return null;
            String[] parts = jwt.split("\\.");
            if (parts.length != 3) return null;
            byte[] firma = Base64.getUrlDecoder().decode(parts[2]);
            if (!MessageDigest.isEqual(firma, hmac(parts[0] + "." + parts[1]))) return null;
            String json = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    private boolean viva(Sesion s, long now) {
        if (s == null || s.revocada || now > s.expiraMax) return false;
        return s.sucesor == null || now - s.reemplazadaEn <= GRACIA_RENOVACION;
    }

    private Sesion sesionDeBearer(String jwt, long now) {
        JsonObject p = verificar(jwt);
        if (p == null || !p.has("jti") || !p.has("exp")) return null;
        if (p.get("exp").getAsLong() < now) return null;
        Sesion s = sesiones.get(p.get("jti").getAsString());
        return viva(s, now) && store.usuario(s.idUsuario) != null ? s : null;
    }

    private Sesion nuevaSesion(int idUsuario, String familia, long expiraMax) {
        Sesion s = new Sesion();
        s.jti = UUID.randomUUID().toString();
        s.idUsuario = idUsuario;
        s.familia = familia == null ? s.jti : familia;
        s.expiraMax = expiraMax;
        sesiones.put(s.jti, s);
        return s;
    }

    private void revocarFamilia(Sesion s) {
        if (s == null) return;
        for (Sesion x : sesiones.values()) if (x.familia.equals(s.familia)) x.revocada = true;
    }

    /** POST token: 200 with the JWT, or 400 for a wrong user or password. */
    private Respuesta token(Peticion q) throws Exception {
        String nombre = str(q.body, "nombreUsuario");
        String clave = str(q.body, "contrasena");
        for (Store.Usuario u : store.usuarios) {
            if (u.nombreUsuario.equalsIgnoreCase(nombre) && u.contrasena.equals(clave)) {
                Sesion s = nuevaSesion(u.id, null, q.now + VIDA_MAXIMA_SESION);
                return ok(RESULTADO, firmar(s, q.now));
            }
        }
        return new Respuesta(400, error(400, "Usuario o contraseña incorrectos"));
    }

    /**
     * POST token/renovar {token: jti}: a new JWT with a new jti for a live session. The old jti
     * may still be renewed (to the same successor) for 60 s, for refreshes that race.
     */
    private Respuesta renovar(Peticion q) throws Exception {
        String t = str(q.body, "token").trim();
        if (t.contains(".")) {
            JsonObject p = verificar(t);
            t = p != null && p.has("jti") ? p.get("jti").getAsString() : "";
        }
        Sesion s = sesiones.get(t);
        if (!viva(s, q.now)) return new Respuesta(401, error(401, "Sesión no válida"));
        Sesion n;
        if (s.sucesor != null) {
            n = sesiones.get(s.sucesor);
            if (!viva(n, q.now)) return new Respuesta(401, error(401, "Sesión no válida"));
        } else {
            n = nuevaSesion(s.idUsuario, s.familia, s.expiraMax);
            s.sucesor = n.jti;
            s.reemplazadaEn = q.now;
        }
        return ok(RESULTADO, firmar(n, q.now));
    }

    /** POST token/salir: revokes the bearer's session (and the body token's); always 200. */
    private Respuesta salir(Peticion q) {
        JsonObject p = verificar(q.bearer);
        if (p != null && p.has("jti")) revocarFamilia(sesiones.get(p.get("jti").getAsString()));
        String t = str(q.body, "token").trim();
        if (!t.isEmpty()) {
            JsonObject pt = t.contains(".") ? verificar(t) : null;
            if (pt != null && pt.has("jti")) revocarFamilia(sesiones.get(pt.get("jti").getAsString()));
            else if (sesiones.containsKey(t)) revocarFamilia(sesiones.get(t));
            else for (Store.Dispositivo d : store.dispositivos) if (t.equals(d.token)) d.activo = false;
        }
        return ok(RESULTADO, "Sesión finalizada");
    }

    // ---------------------------------------------------------------------------------------
    // Routes
    // ---------------------------------------------------------------------------------------

    private void ruta(String metodo, String patron, boolean publica, Accion a) {
        rutas.add(new Ruta(metodo, patron, publica, a));
    }

    private void definirRutas() {
        // guest / no token
        ruta("POST", "token", true, this::token);
        ruta("POST", "token/renovar", true, this::renovar);
        ruta("POST", "token/salir", true, this::salir);
        ruta("POST", "usuario/validarFecha", true, this::validarFecha);
        ruta("POST", "invitacion", true, this::invitacion);
        ruta("POST", "vehiculo/invitado/lista", true, this::vehiculosInvitado);
        ruta("POST", "posicion/invitado/historial", true, q -> historial(q, true));
        // bearer
        ruta("GET", "usuario", false, this::usuario);
        ruta("GET", "parametro/obtener/(\\d+)", false, this::parametro);
        ruta("POST", "dispositivo", false, this::dispositivo);
        ruta("GET", "vehiculo", false, this::vehiculos);
        ruta("GET", "vehiculo/listarPorFlota/(-?\\d+)", false, this::vehiculosPorFlota);
        ruta("POST", "vehiculo/actualizarLista", false, this::actualizarVehiculos);
        ruta("GET", "politica", false, this::politica);
        ruta("POST", "politica", false, this::aceptarPolitica);
        ruta("POST", "posicion/actual", false, this::posicionActual);
        ruta("POST", "posicion/historial", false, q -> historial(q, false));
        ruta("GET", "ejecutivo/general", false, q -> ejecutivos(q, true));
        ruta("GET", "ejecutivo/personal", false, q -> ejecutivos(q, false));
        ruta("GET", "flota", false, this::flotas);
        ruta("POST", "reporte/eventos", false, this::reporteEventos);
        ruta("POST", "reporte/eventosGeocercas", false, this::reporteEventosGeocercas);
        ruta("POST", "reporte/paradas", false, q -> journey(q, true));
        ruta("POST", "reporte/journey", false, q -> journey(q, false));
        ruta("POST", "reporte/detallado", false, q -> detallado(q, false));
        ruta("POST", "reporte/alarmas", false, q -> detallado(q, true));
        ruta("GET", "geocerca", false, this::geocercas);
        ruta("GET", "geocerca/listarGruposGeocerca", false, this::gruposGeocerca);
        ruta("POST", "geocerca/listarGeocercasPorGrupos", false, this::geocercasPorGrupos);
        ruta("POST", "geocerca/reporteGeocerca", false, this::reporteGeocerca);
        ruta("POST", "geocerca", false, q -> guardarGeocerca(q, null));
        ruta("POST", "geocerca/(-?\\d+)/desactivar", false, this::desactivarGeocerca);
        ruta("POST", "geocerca/(-?\\d+)", false, q -> guardarGeocerca(q, Integer.valueOf(q.params.group(1))));
        ruta("POST", "ocurrencia/ocurrencias", false, this::ocurrencias);
        ruta("POST", "ocurrencia/ocurrenciaNotificacion", false, this::registrarOcurrencia);
        ruta("POST", "ocurrencia/incidencias", false, this::incidencias);
        ruta("POST", "ocurrencia/incidencia", false, this::calificarIncidencia);
        ruta("POST", "dashboard/global", false, q -> ok(DATA, Calc.dashboardGlobal(store, q.idUsuario, q.now)));
        ruta("POST", "dashboard/unidad", false, this::dashboardUnidad);
    }

    // ---------------------------------------------------------------------------------------
    // Guest endpoints
    // ---------------------------------------------------------------------------------------

    private Respuesta validarFecha(Peticion q) {
        LocalDateTime a = Calc.parseFechaHora(str(q.body, "fechaInicio"));
        LocalDateTime b = Calc.parseFechaHora(str(q.body, "fechaFin"));
        boolean dentro = false;
        if (a != null && b != null) {
            long ia = a.atZone(store.zone).toEpochSecond();
            long ib = b.atZone(store.zone).toEpochSecond();
            dentro = ia <= q.now && q.now <= ib;
        }
        return ok(RESULTADO, dentro);
    }

    private Respuesta invitacion(Peticion q) {
        String pin = str(q.body, "pin").trim();
        for (Store.Invitacion i : store.invitaciones) {
            if (i.activo && i.pin.equals(pin) && i.desdeTs <= q.now && q.now <= i.hastaTs) {
                return ok(RESULT, Calc.map("id", (long) i.id, "pin", i.pin,
                        "desde", Calc.fmt(i.desdeTs, Calc.F_ISO, store.zone),
                        "hasta", Calc.fmt(i.hastaTs, Calc.F_ISO, store.zone), "idPlacas", i.idPlacas));
            }
        }
        return ok(RESULT, Calc.map("id", 0L, "pin", "", "desde", "", "hasta", "", "idPlacas", ""));
    }

    private Respuesta vehiculosInvitado(Peticion q) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        Set<Integer> vistos = new LinkedHashSet<Integer>();
        for (String s : lista(q.body, "IdsVehiculo")) {
            Integer id = Calc.toInt(s);
            Store.Vehiculo v = id == null ? null : store.vehiculo(id);
            if (v != null && vistos.add(v.id)) out.add(Calc.vehiculoActual(store, v, q.now));
        }
        return ok(RESULT, out);
    }

    /** posicion/historial and posicion/invitado/historial: the positions of the window, ascending. */
    private Respuesta historial(Peticion q, boolean invitado) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        String idV = str(q.body, "idVehiculo");
        Store.Vehiculo v;
        if (invitado) {
            Integer id = Calc.toInt(idV);
            v = id == null ? null : store.vehiculo(id);
        } else {
            v = store.vehiculoDe(q.idUsuario, idV);
        }
        long[] w = Calc.ventanaDia(store, str(q.body, "fecha"), str(q.body, "horaInicio"), str(q.body, "horaFin"));
        if (v != null && w != null) {
            for (Store.Posicion p : Calc.ventana(store, v.id, w[0], w[1])) out.add(Calc.vehiculoItem(store, v, p, true));
        }
        return ok(RESULT, out);
    }

    // ---------------------------------------------------------------------------------------
    // User, parameters, devices, policy, contacts
    // ---------------------------------------------------------------------------------------

    private Respuesta usuario(Peticion q) {
        Store.Usuario u = store.usuario(q.idUsuario);
        Store.Ejecutivo e = store.ejecutivo(u.codigoEjecutivo);
        return ok(RESULT, Calc.map("idUsuario", String.valueOf(u.id), "nombreCompleto", u.nombreCompleto,
                "nombreUsuario", u.nombreUsuario, "ejecutivo", e == null ? "" : e.codigo,
                "nombreEjecutivo", e == null ? "" : e.nombre, "unidades", store.vehiculosDe(u.id).size(),
                "generado", Calc.fmt(q.now, Calc.F_DMYHMS, store.zone)));
    }

    private Respuesta parametro(Peticion q) {
        int id = Integer.parseInt(q.params.group(1));
        for (Store.Parametro p : store.parametros) if (p.id == id) return ok(RESULTADO, p.valor == null ? "" : p.valor);
        return ok(RESULTADO, "");
    }

    private Respuesta dispositivo(Peticion q) {
        String token = null, anterior = null, so = null;
        for (Map.Entry<String, JsonElement> e : q.body.entrySet()) {
            if (!e.getValue().isJsonPrimitive()) continue;
            String k = e.getKey().toLowerCase();
            String val = e.getValue().getAsString();
            if (k.contains("anterior") || k.contains("old")) anterior = val;
            else if (k.contains("sistema") || k.equals("so") || k.equals("os") || k.equals("plataforma")) so = val;
            else if (token == null && (k.contains("token") || k.contains("fcm"))) token = val;
        }
        if (anterior != null) for (Store.Dispositivo d : store.dispositivos) if (anterior.equals(d.token)) d.activo = false;
        Store.Dispositivo d = null;
        if (token != null) for (Store.Dispositivo x : store.dispositivos) if (token.equals(x.token)) d = x;
        if (d == null) {
            d = new Store.Dispositivo();
            d.id = store.dispositivos.size() + 1;
            store.dispositivos.add(d);
        }
        d.idUsuario = q.idUsuario;
        d.token = token;
        d.sistemaOperativo = so;
        d.payload = q.body.toString();
        d.ts = q.now;
        d.activo = true;
        return ok(RESULTADO, "Dispositivo registrado");
    }

    private Store.Aceptacion aceptacion(int idUsuario, long idPolitica) {
        for (Store.Aceptacion a : store.aceptaciones) if (a.idUsuario == idUsuario && a.idPolitica == idPolitica) return a;
        return null;
    }

    /** GET politica: the current policy; id is the user's acceptance id, 0 while pending. */
    private Respuesta politica(Peticion q) {
        Store.Politica p = store.politicaVigente();
        if (p == null) return ok(RESULT, Calc.map("idPolitica", 0L, "enlace", "", "version", "", "id", 0L));
        Store.Aceptacion a = aceptacion(q.idUsuario, p.id);
        return ok(RESULT, Calc.map("idPolitica", p.id, "enlace", p.enlace, "version", p.version, "id", a == null ? 0L : a.id));
    }

    private Respuesta aceptarPolitica(Peticion q) {
        Long id = lng(q.body, "idPolitica");
        Store.Politica pol = null;
        for (Store.Politica p : store.politicas) if (id != null && p.id == id) pol = p;
        if (pol == null) return ok(RESULTADO, "Política no encontrada");
        if (aceptacion(q.idUsuario, pol.id) == null) {
            Store.Aceptacion a = new Store.Aceptacion();
            long max = 0;
            for (Store.Aceptacion x : store.aceptaciones) max = Math.max(max, x.id);
            a.id = max + 1;
            a.idUsuario = q.idUsuario;
            a.idPolitica = pol.id;
            a.ts = q.now;
            store.aceptaciones.add(a);
        }
        return ok(RESULTADO, "Política aceptada");
    }

    private Respuesta ejecutivos(Peticion q, boolean general) {
        List<Store.Ejecutivo> l = new ArrayList<Store.Ejecutivo>();
        if (general) {
            for (Store.Ejecutivo e : store.ejecutivos) if (e.general) l.add(e);
        } else {
            Set<String> codigos = new LinkedHashSet<String>();
            Store.Usuario u = store.usuario(q.idUsuario);
            if (u.codigoEjecutivo != null) codigos.add(u.codigoEjecutivo);
            for (Store.Vehiculo v : store.vehiculosDe(q.idUsuario)) if (v.codigoEjecutivo != null) codigos.add(v.codigoEjecutivo);
            for (Store.Ejecutivo e : store.ejecutivos) if (codigos.contains(e.codigo)) l.add(e);
        }
        l.sort((a, b) -> {
            String pa = a.prioridad == null ? "~" : a.prioridad;
            String pb = b.prioridad == null ? "~" : b.prioridad;
            int c = pa.compareTo(pb);
            return c != 0 ? c : a.nombre.compareToIgnoreCase(b.nombre);
        });
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Store.Ejecutivo e : l) {
            out.add(Calc.map("id_ejecutivo", e.id, "codigo", e.codigo, "documento", e.documento == null ? "" : e.documento,
                    "ejecutivo", e.nombre, "telefono", e.telefono, "email", e.correo, "imagen", e.imagen,
                    "cargo", e.cargo, "prioridad", e.prioridad, "direccion", e.direccion, "sede", e.sede));
        }
        return ok(DATA, out);
    }

    // ---------------------------------------------------------------------------------------
    // Vehicles and fleets
    // ---------------------------------------------------------------------------------------

    private List<Map<String, Object>> actuales(List<Store.Vehiculo> vs, long now) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Store.Vehiculo v : vs) out.add(Calc.vehiculoActual(store, v, now));
        return out;
    }

    private Respuesta vehiculos(Peticion q) {
        return ok(RESULT, actuales(store.vehiculosDe(q.idUsuario), q.now));
    }

    private Respuesta vehiculosPorFlota(Peticion q) {
        int idFlota = Integer.parseInt(q.params.group(1));
        List<Store.Vehiculo> l = new ArrayList<Store.Vehiculo>();
        for (Store.Flota f : store.flotas) {
            if (f.id == idFlota && f.idUsuario == q.idUsuario) {
                for (Store.Vehiculo v : store.vehiculosDe(q.idUsuario)) if (v.idFlota != null && v.idFlota == idFlota) l.add(v);
            }
        }
        return ok(RESULT, actuales(l, q.now));
    }

    private Respuesta flotas(Peticion q) {
        Store.Usuario u = store.usuario(q.idUsuario);
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Store.Flota f : store.flotas) {
            if (f.idUsuario != q.idUsuario) continue;
            List<Store.Vehiculo> l = new ArrayList<Store.Vehiculo>();
            for (Store.Vehiculo v : store.vehiculosDe(q.idUsuario)) if (v.idFlota != null && v.idFlota == f.id) l.add(v);
            out.add(Calc.map("idFlota", String.valueOf(f.id), "nombre", f.nombre, "usuario", u.nombreUsuario,
                    "vehiculos", actuales(l, q.now)));
        }
        return ok(DATA, out);
    }

    private Respuesta actualizarVehiculos(Peticion q) {
        JsonElement e = campo(q.body, "vehiculos");
        int n = 0;
        if (e != null && e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                if (!x.isJsonObject()) continue;
                JsonObject o = x.getAsJsonObject();
                Store.Vehiculo v = store.vehiculoDe(q.idUsuario, str(o, "idVehiculo"));
                if (v == null) continue;
                Double max = dbl(o, "maximaVelocidad");
                if (max != null && max >= 0) v.maximaVelocidad = max;
                Boolean b = bool(o, "notificacionVelocidad");
                if (b != null) v.notificacionVelocidad = b;
                b = bool(o, "notificacionGeocerca");
                if (b != null) v.notificacionGeocerca = b;
                b = bool(o, "notificacionAlarmas");
                if (b != null) v.notificacionAlarmas = b;
                n++;
            }
        }
        return ok(RESULTADO, n > 0 ? "Configuración actualizada" : "Unidad no encontrada");
    }

    private Respuesta posicionActual(Peticion q) {
        Store.Vehiculo v = store.vehiculoDe(q.idUsuario, str(q.body, "idVehiculo"));
        if (v == null) return ok(RESULT, null);
        Store.Posicion p = Calc.ultima(store, v.id, q.now);
        Map<String, Object> m = Calc.vehiculoItem(store, v, p, false);
        m.put("detalle", Calc.detalle(p));
        m.put("eventos", Calc.eventosRecientes(store, v.id, q.now));
        return ok(RESULT, m);
    }

    // ---------------------------------------------------------------------------------------
    // Reports
    // ---------------------------------------------------------------------------------------

    /** The vehicle's positions in the epoch window of an EventosGeocercasRequest (0/0 = today). */
    private List<Store.Posicion> ventanaEpoch(Store.Vehiculo v, JsonObject body) {
        Long a = lng(body, "fechaInicio");
        Long b = lng(body, "fechaFin");
        if (a == null || a <= 0) a = store.midnight(0);
        if (b == null || b <= 0) b = a + 86399;
        if (b < a) return Collections.emptyList();
        return Calc.ventana(store, v.id, a, b);
    }

    private Respuesta reporteEventos(Peticion q) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        Store.Vehiculo v = store.vehiculoDe(q.idUsuario, str(q.body, "idVehiculo"));
        if (v == null) return ok(RESULT, out);
        List<Store.Posicion> l = ventanaEpoch(v, q.body);
        List<Object[]> filas = new ArrayList<Object[]>();
        for (Calc.Visita vi : Calc.visitas(l, Calc.geocercasActivas(store, v.idUsuario))) {
            filas.add(new Object[]{vi.entrada.ts, vi.geocerca.id, vi.geocerca.nombre, vi.salida == null ? 0L : vi.salida.ts, "GEOCERCA"});
        }
        for (Calc.Exceso ex : Calc.excesos(l, v.maximaVelocidad)) {
            String nombre = "Exceso de velocidad: " + Math.round(ex.pico) + " Km/h (máx " + Math.round(v.maximaVelocidad) + ")";
            filas.add(new Object[]{ex.entrada.ts, null, nombre, ex.salida == null ? 0L : ex.salida.ts, "VELOCIDAD"});
        }
        filas.sort((x, y) -> Long.compare((Long) x[0], (Long) y[0]));
        int n = 1;
        for (Object[] f : filas) {
            out.add(Calc.map("id", n++, "idVehiculo", String.valueOf(v.id), "placa", v.placa, "idPunto", f[1],
                    "nombrePunto", f[2], "fechaEntrada", f[0], "fechaSalida", f[3], "tipoEvento", f[4]));
        }
        return ok(RESULT, out);
    }

    private Respuesta reporteEventosGeocercas(Peticion q) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        Store.Vehiculo v = store.vehiculoDe(q.idUsuario, str(q.body, "idVehiculo"));
        if (v == null) return ok(RESULT, out);
        int n = 1;
        for (Calc.Visita vi : Calc.visitas(ventanaEpoch(v, q.body), Calc.geocercasActivas(store, v.idUsuario))) {
            out.add(Calc.map("id", n++, "idVehiculo", String.valueOf(v.id), "placa", v.placa, "idPunto", vi.geocerca.id,
                    "nombrePunto", vi.geocerca.nombre, "fechaEntrada", vi.entrada.ts,
                    "fechaSalida", vi.salida == null ? 0L : vi.salida.ts));
        }
        return ok(RESULT, out);
    }

    private List<Store.Posicion> ventanaHistorial(Store.Vehiculo v, JsonObject body) {
        long[] w = Calc.ventanaDia(store, str(body, "fecha"), str(body, "horaInicio"), str(body, "horaFin"));
        if (v == null || w == null) return Collections.emptyList();
        return Calc.ventana(store, v.id, w[0], w[1]);
    }

    /** reporte/journey (engine-on trips) and reporte/paradas (stops of 5 min or more). */
    private Respuesta journey(Peticion q, boolean paradas) {
        Store.Vehiculo v = store.vehiculoDe(q.idUsuario, str(q.body, "idVehiculo"));
        List<Store.Posicion> l = ventanaHistorial(v, q.body);
        return ok(RESULT, paradas ? Calc.paradas(store, l) : Calc.viajes(store, l));
    }

    /** reporte/detallado (every position) and reporte/alarmas (alarm events and excess starts). */
    private Respuesta detallado(Peticion q, boolean alarmas) {
        Store.Vehiculo v = store.vehiculoDe(q.idUsuario, str(q.body, "idVehiculo"));
        List<Store.Posicion> l = ventanaHistorial(v, q.body);
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        if (!alarmas) {
            for (Store.Posicion p : l) out.add(Calc.detallado(store, p, p.evento));
            return ok(RESULT, out);
        }
        Set<Store.Posicion> inicios = new LinkedHashSet<Store.Posicion>();
        for (Calc.Exceso ex : Calc.excesos(l, v.maximaVelocidad)) inicios.add(ex.entrada);
        for (Store.Posicion p : l) {
            if (Calc.ALARMAS.contains(p.evento)) out.add(Calc.detallado(store, p, p.evento));
            else if (inicios.contains(p)) out.add(Calc.detallado(store, p, "Exceso de velocidad"));
        }
        return ok(RESULT, out);
    }

    private Respuesta reporteGeocerca(Peticion q) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        Store.Vehiculo v = store.vehiculoDe(q.idUsuario, str(q.body, "idVehiculo"));
        if (v == null) return ok(RESULT, out);
        Set<Integer> ids = new LinkedHashSet<Integer>();
        for (String s : lista(q.body, "idGeocercas")) {
            Integer id = Calc.toInt(s);
            if (id != null && id != -1) ids.add(id);
        }
        List<Store.Geocerca> gs = new ArrayList<Store.Geocerca>();
        for (Store.Geocerca g : Calc.geocercasActivas(store, v.idUsuario)) if (ids.contains(g.id)) gs.add(g);
        LocalDate d = Calc.parseFecha(str(q.body, "fecha"));
        if (d == null) d = store.hoy;
        long a = d.atStartOfDay(store.zone).toEpochSecond();
        long b = d.plusDays(1).atStartOfDay(store.zone).toEpochSecond() - 1;
        for (Calc.Visita vi : Calc.visitas(Calc.ventana(store, v.id, a, b), gs)) {
            out.add(Calc.map("geocerca", vi.geocerca.nombre, "ingreso", Calc.fmt(vi.entrada.ts, Calc.F_HMS, store.zone),
                    "salida", vi.salida == null ? "-" : Calc.fmt(vi.salida.ts, Calc.F_HMS, store.zone),
                    "permanencia", Calc.r2(vi.permanenciaMin())));
        }
        return ok(RESULT, out);
    }

    private Respuesta dashboardUnidad(Peticion q) {
        Store.Vehiculo v = store.vehiculoDe(q.idUsuario, str(q.body, "idVehiculo"));
        long[] w = Calc.ventanaDia(store, str(q.body, "fecha"), str(q.body, "horaInicio"), str(q.body, "horaFin"));
        return ok(DATA, Calc.dashboardUnidad(store, v, w));
    }

    // ---------------------------------------------------------------------------------------
    // Geofences
    // ---------------------------------------------------------------------------------------

    private static Map<String, Object> geocercaItem(Store.Geocerca g) {
        return Calc.map("id", g.id, "latitud", g.latitud, "longitud", g.longitud, "radio", g.radio,
                "nombre", g.nombre, "grupo", g.grupo);
    }

    private Respuesta geocercas(Peticion q) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Store.Geocerca g : Calc.geocercasActivas(store, q.idUsuario)) out.add(geocercaItem(g));
        return ok(DATA, out);
    }

    private Respuesta gruposGeocerca(Peticion q) {
        Set<String> grupos = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (Store.Geocerca g : Calc.geocercasActivas(store, q.idUsuario)) {
            if (!g.grupo.trim().isEmpty() && !g.grupo.equalsIgnoreCase("TODOS")) grupos.add(g.grupo);
        }
        return ok(DATA, Calc.map("grupos", new ArrayList<String>(grupos)));
    }

    private Respuesta geocercasPorGrupos(Peticion q) {
        Set<String> pedidos = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        pedidos.addAll(lista(q.body, "grupos"));
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Store.Geocerca g : Calc.geocercasActivas(store, q.idUsuario)) if (pedidos.contains(g.grupo)) out.add(geocercaItem(g));
        return ok(DATA, out);
    }

    /** POST geocerca (create, id null) and POST geocerca/{id} (edit): values stored as sent. */
    private Respuesta guardarGeocerca(Peticion q, Integer id) {
        Store.Geocerca g;
        if (id == null) {
            g = new Store.Geocerca();
            int max = 0;
            for (Store.Geocerca x : store.geocercas) max = Math.max(max, x.id);
            g.id = max + 1;
            g.idUsuario = q.idUsuario;
            g.activo = true;
            store.geocercas.add(g);
        } else {
            g = null;
            for (Store.Geocerca x : store.geocercas) if (x.id == id && x.idUsuario == q.idUsuario && x.activo) g = x;
            if (g == null) return ok(RESULTADO, "Geocerca no encontrada");
        }
        String nombre = str(q.body, "nombre").trim();
        g.nombre = nombre.isEmpty() ? "Geocerca " + g.id : nombre;
        g.grupo = str(q.body, "grupo").trim();
        Double lat = dbl(q.body, "latitud");
        Double lon = dbl(q.body, "longitud");
        Double radio = dbl(q.body, "radio");
        g.latitud = lat == null ? 0.0 : lat;
        g.longitud = lon == null ? 0.0 : lon;
        g.radio = radio == null ? 0 : (int) Math.max(0, Math.round(radio));
        return ok(RESULTADO, id == null ? "Geocerca registrada" : "Geocerca actualizada");
    }

    private Respuesta desactivarGeocerca(Peticion q) {
        int id = Integer.parseInt(q.params.group(1));
        for (Store.Geocerca g : store.geocercas) {
            if (g.id == id && g.idUsuario == q.idUsuario && g.activo) {
                g.activo = false;
                return ok(RESULTADO, "Geocerca desactivada");
            }
        }
        return ok(RESULTADO, "Geocerca no encontrada");
    }

    // ---------------------------------------------------------------------------------------
    // Occurrences and incidents
    // ---------------------------------------------------------------------------------------

    private Respuesta ocurrencias(Peticion q) {
        String evo = str(q.body, "idEvo").trim();
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        List<Store.OcurrenciaTipo> l = new ArrayList<Store.OcurrenciaTipo>(store.ocurrenciaTipos);
        l.sort((a, b) -> Integer.compare(a.id, b.id));
        for (Store.OcurrenciaTipo t : l) {
            if (!evo.equals(t.evo)) continue;
            out.add(Calc.map("id", t.id, "descripcion", t.descripcion, "area", t.area, "response", t.response,
                    "comentario", t.comentario, "evo", t.evo));
        }
        return ok(RESULT, out);
    }

    private Respuesta registrarOcurrencia(Peticion q) {
        Store.Vehiculo v = store.vehiculoDe(q.idUsuario, str(q.body, "idPlaca"));
        if (v == null) {
            String placa = str(q.body, "placa").trim();
            for (Store.Vehiculo x : store.vehiculosDe(q.idUsuario)) if (x.placa.equalsIgnoreCase(placa)) v = x;
        }
        if (v == null) return ok(RESULTADO, "Unidad no encontrada");
        String descripcion = str(q.body, "descripcion").trim();
        if (descripcion.isEmpty()) return ok(RESULTADO, "Seleccione una ocurrencia");
        Store.Incidencia i = new Store.Incidencia();
        int max = 0;
        for (Store.Incidencia x : store.incidencias) max = Math.max(max, x.id);
        i.id = max + 1;
        i.idUsuario = q.idUsuario;
        i.idVehiculo = v.id;
        i.placa = v.placa;
        i.descripcion = descripcion;
        String ej = str(q.body, "ejecutivo").trim();
        i.ejecutivo = ej.isEmpty() ? Calc.codigoEjecutivo(store, v) : ej;
        i.estado = "Pendiente";
        i.calificacion = 0;
        i.ts = q.now;
        store.incidencias.add(i);
        return ok(RESULTADO, "Ocurrencia registrada correctamente");
    }

    private Respuesta incidencias(Peticion q) {
        LocalDate a = Calc.parseFecha(str(q.body, "fechaInicio"));
        LocalDate b = Calc.parseFecha(str(q.body, "fechaFin"));
        if (b == null) b = LocalDate.now(store.zone);
        if (a == null) a = b.minusMonths(1);
        if (a.isAfter(b)) {
            LocalDate t = a;
            a = b;
            b = t;
        }
        long desde = a.atStartOfDay(store.zone).toEpochSecond();
        long hasta = b.plusDays(1).atStartOfDay(store.zone).toEpochSecond() - 1;
        List<Store.Incidencia> l = new ArrayList<Store.Incidencia>();
        for (Store.Incidencia i : store.incidencias) if (i.idUsuario == q.idUsuario && i.ts >= desde && i.ts <= hasta) l.add(i);
        l.sort((x, y) -> x.ts != y.ts ? Long.compare(y.ts, x.ts) : Integer.compare(y.id, x.id));
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Store.Incidencia i : l) {
            out.add(Calc.map("id", i.id, "placa", i.placa, "descripcion", i.descripcion,
                    "fechaCreacion", Calc.fmt(i.ts, Calc.F_DMYHM, store.zone), "estado", i.estado, "calificacion", i.calificacion));
        }
        return ok(RESULT, out);
    }

    private Respuesta calificarIncidencia(Peticion q) {
        Long id = lng(q.body, "id");
        Double cal = dbl(q.body, "calificacion");
        for (Store.Incidencia i : store.incidencias) {
            if (id != null && i.id == id && i.idUsuario == q.idUsuario) {
                if (cal == null) return ok(RESULTADO, "Calificación inválida");
                i.calificacion = (int) Math.max(1, Math.min(5, Math.round(cal)));
                i.estado = "Finalizado";
                return ok(RESULTADO, "Calificación registrada");
            }
        }
        return ok(RESULTADO, "Incidencia no encontrada");
    }
}
