/*
 * Drives MainActivity after a real login against the test backend: tab switching, the dashboard
 * and reports launches, the pending-policy dialog, logout, FCM token registration and JWT renewal.
 * Most tests begin with loginIntent(), which logs in and hands over the exact intent LoginActivity
 * started, so MainActivity receives the same extras. loginsStarted() drains the application's
 * queue of started intents into the shared `started` list, and assertBackAtLogin() builds on it by
 * also requiring the stored token to be gone. status() makes a raw HTTP call to the backend, which
 * shows whether a JWT is still accepted on the server side.
 */
package com.galvebex.tracklogevo.ui.activity.main

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.lifecycle.ViewModelProviders
import com.auth0.android.jwt.JWT
import com.galvebex.tracklogevo.BackendTest
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.TestBackend
import com.galvebex.tracklogevo.data_manager.CustomTokenManager
import com.galvebex.tracklogevo.network.adapter.RestAdapterManager
import com.galvebex.tracklogevo.network.response.StringResponse
import com.galvebex.tracklogevo.service.MyFirebaseMessagingService
import com.galvebex.tracklogevo.ui.activity.dashboard_global.DashboardGlobalActivity
import com.galvebex.tracklogevo.ui.activity.login.LoginActivity
import com.galvebex.tracklogevo.ui.activity.reporte_detallado.ReporteDetalladoActivity
import com.galvebex.tracklogevo.ui.dialog_fragment.politicas.PoliticasDialogFragment
import com.galvebex.tracklogevo.ui.fragment.flotas.FlotaFragment
import com.galvebex.tracklogevo.ui.fragment.geocerca.GeocercaFragment
import com.galvebex.tracklogevo.ui.fragment.map.MapFragment
import com.galvebex.tracklogevo.ui.fragment.qr.QRFragment
import com.galvebex.tracklogevo.ui.fragment.reportes.ReportesFragment
import com.galvebex.tracklogevo.ui.fragment.vehicles.VehicleFragment
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.gson.Gson
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.BackendServer
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : BackendTest() {

    /**
     * This is a getter, so each use reads the current application again.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Logs in and returns the intent LoginActivity started. */
    private fun loginIntent(): Intent {
        login()
        val start = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, start.component!!.className)
        return start
    }

    /**
     * Builds the activity through its full create, start and resume setup.
     */
    private fun open(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /**
     * The dialog is looked up by its simple class name; the nullable cast yields null while no
     * policy dialog is shown.
     */
    private fun policy(main: MainActivity) =
        main.supportFragmentManager.findFragmentByTag(PoliticasDialogFragment::class.simpleName) as PoliticasDialogFragment?

    private val started = mutableListOf<Intent>()

    /** The LoginActivity intents the app has started so far (from any thread). */
    private fun loginsStarted(): List<Intent> {
        // nextStartedActivity removes each intent it returns, so each one is kept in `started`.
        // Otherwise a call made inside waitFor would consume the login start, and a later call
        // could no longer find it.
        while (true) started += shadowOf(app).nextStartedActivity ?: break
        return started.filter { it.component?.className == LoginActivity::class.java.name }
    }

    private fun assertBackAtLogin() {
        // This is polled, because the logout or renewal failure can finish off the main thread.
        assertTrue(waitFor { CustomTokenManager.getToken() == null && loginsStarted().isNotEmpty() })
        // The first LoginActivity start must carry FLAG_ACTIVITY_CLEAR_TASK, so the main screen
        // cannot be reached with Back.
        assertTrue(loginsStarted().first().flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    private fun status(path: String, jwt: String): Int =
        (URL(TestBackend.server.baseUrl + path).openConnection() as HttpURLConnection).run {
            setRequestProperty("Authorization", "Bearer $jwt")
            responseCode
        }

    @Test
    fun mainScreenSwitchesTabsAndOpensDashboardAndReports() {
        // The controller is kept so that the test can recreate the screen later.
        val screen = Robolectric.buildActivity(MainActivity::class.java, loginIntent()).setup()
        val main = screen.get()
        // This is re-read on every call, because each tab click replaces the fragment in
        // flContainer.
        fun shown() = main.supportFragmentManager.findFragmentById(R.id.flContainer)
        assertTrue(shown() is MapFragment)
        // Each pair is a tab id and the fragment class it must show; the last pair returns to the
        // map.
        for ((tab, kind) in listOf(R.id.tvVehiculos to VehicleFragment::class, R.id.tvFlotas to FlotaFragment::class,
                R.id.tvGeocercas to GeocercaFragment::class, R.id.tvCuenta to QRFragment::class, R.id.tvMapa to MapFragment::class)) {
            main.findViewById<View>(tab).performClick()
            // Idling runs the pending fragment transaction, so the container holds the new
            // fragment before the check.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(kind.isInstance(shown()))
        }
        main.findViewById<View>(R.id.tvDashboard).performClick()
        assertEquals(DashboardGlobalActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // Vehicle "103" is passed in and must reappear as the idVehiculo extra of the detailed
        // report below.
        main.showReports("103")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown() is ReportesFragment)
        shown()!!.requireView().findViewById<View>(R.id.rlDetallado).performClick()
        val report = shadowOf(main).nextStartedActivity
        assertEquals(ReporteDetalladoActivity::class.java.name, report.component!!.className)
        assertEquals("103", report.getStringExtra("idVehiculo"))
        // Turning the phone on the reports re-creates them before the screen opens its map.
        screen.recreate()
        // After the rotation the container holds a MapFragment again, not the ReportesFragment
        // shown before it.
        assertTrue(screen.get().supportFragmentManager.findFragmentById(R.id.flContainer) is MapFragment)
    }

    @Test
    fun pendingPolicyNeedsTheTickThenIsAccepted() {
        val screen = Robolectric.buildActivity(MainActivity::class.java, loginIntent()).setup()
        // The policy dialog appears only after an asynchronous check, so its arrival is polled.
        assertTrue(waitFor { policy(screen.get()) != null })
        // Turning the phone re-creates the screen, its map and the one dialog, which still reports.
        screen.recreate()
        val main = screen.get()
        // The result is discarded: the call serves only as a one-second pause, so a duplicate
        // dialog would have time to be added before the count.
        waitFor(1000) { false }
        assertEquals(1, main.supportFragmentManager.fragments.count { it is PoliticasDialogFragment })
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.flContainer) is MapFragment)
        val dialog = policy(main)!!.requireView()
        dialog.findViewById<View>(R.id.rlAceptar).performClick()
        // Without the tick, accepting only shows a toast, and the dialog must still be there on
        // the next line.
        assertEquals("Debe aceptar los Términos y Condiciones", ShadowToast.getTextOfLatestToast())
        assertNotNull(policy(main))

        dialog.findViewById<MaterialCheckBox>(R.id.cbTerminos).isChecked = true
        dialog.findViewById<View>(R.id.rlAceptar).performClick()
        // The view model's LiveData carries the backend's answer to the registration; "Política
        // aceptada" marks success.
        val registered = ViewModelProviders.of(main).get(MainViewModel::class.java).getPoliticaRegistrarLiveData()
        assertTrue(waitFor { registered.value == "Política aceptada" })
        assertNull(policy(main))
        assertTrue(CustomTokenManager.getToken() != null)
    }

    @Test
    fun closingThePolicyLogsOut() {
        val main = open(loginIntent())
        assertTrue(waitFor { policy(main) != null })
        policy(main)!!.requireView().findViewById<View>(R.id.rlCerrar).performClick()
        assertBackAtLogin()
        assertTrue(main.isFinishing)
    }

    @Test
    fun logoutEndsTheSessionAndReturnsToLogin() {
        val main = open(loginIntent())
        val jwt = CustomTokenManager.getToken()!!.result
        // A 200 before the logout and a 401 after it show that the session ended on the server,
        // not just that the token was deleted locally.
        assertEquals(200, status("usuario", jwt))
        main.findViewById<View>(R.id.tvSalir).performClick()
        assertBackAtLogin()
        assertTrue(main.isFinishing)
        assertEquals(401, status("usuario", jwt))
    }

    @Test
    fun newFcmTokenIsRegisteredByTheMainScreen() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        // Two tokens arrive before any login, so the main screen must send the newest as `token`
        // and the earlier one as `tokenAnterior`.
        service.onNewToken("fcm-viejo")
        service.onNewToken("fcm-nuevo")
        open(loginIntent())
        val server = TestBackend.server
        // The backend's private `store` field is reached by reflection. Reads are synchronized on
        // it because request threads write to its `dispositivos` list.
        val store = BackendServer::class.java.getDeclaredField("store").apply { isAccessible = true }.get(server)
        fun payloads(): List<String> = synchronized(store) {
            (store.javaClass.getDeclaredField("dispositivos").apply { isAccessible = true }.get(store) as List<*>)
                .map { d -> d!!.javaClass.getDeclaredField("payload").apply { isAccessible = true }.get(d) as String }
        }
        assertTrue(waitFor { payloads().isNotEmpty() })
        // single() also fails if the device was registered more than once.
        val body = payloads().single()
        assertTrue(body, body.contains("\"token\":\"fcm-nuevo\"") && body.contains("\"tokenAnterior\":\"fcm-viejo\""))
    }

    @Test
    fun rejectedTokenIsRenewedWithItsJtiAndTheRequestRetried() {
        val start = loginIntent()
        val old = CustomTokenManager.getToken()!!.result
        // The backend now refuses the stored JWT (bad signature) while its session (jti) lives on.
        val broken = old.substringBeforeLast('.') + ".x"
        // The token is stored the way a server answer would be, parsed from a `resultado` field
        // into a StringResponse.
        CustomTokenManager.saveToken(Gson().fromJson("{\"resultado\":\"$broken\"}", StringResponse::class.java))
        val main = open(start)
        assertTrue(waitFor { policy(main) != null })
        val renewed = CustomTokenManager.getToken()!!.result
        assertNotEquals(broken, renewed)
        // The renewed token is a new session: its jti differs from the old one, and the server
        // accepts it.
        assertNotEquals(JWT(old).id, JWT(renewed).id)
        assertEquals(200, status("usuario", renewed))
        assertTrue(loginsStarted().isEmpty())
        // A backend that stops answering is given up after 30 s.
        with(RestAdapterManager.retrofit().callFactory() as OkHttpClient) {
            // The read, write and whole-call timeouts are each checked at 30000 ms.
            assertEquals(listOf(30000, 30000, 30000), listOf(readTimeoutMillis(), writeTimeoutMillis(), callTimeoutMillis()))
        }
    }

    @Test
    fun refusedRenewalDeletesTheTokenAndReturnsToLogin() {
        val start = loginIntent()
        // After the reset, the stored JWT matches no session, so renewal is refused when the main
        // screen opens.
        TestBackend.server.reset() // the backend forgets every session
        open(start)
        assertBackAtLogin()
    }
}
