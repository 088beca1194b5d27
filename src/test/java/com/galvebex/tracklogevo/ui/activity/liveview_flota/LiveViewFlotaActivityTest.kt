/*
 * Opens the fleet live map for one fleet id, with location and call permissions granted and a
 * known user position. It checks that the map shows that fleet's three units and fits the camera
 * to them. It then checks that the map reloads every 10 s without moving the camera, and that each
 * bottom-bar button for a selected unit starts the expected intent or dialog. Started intents are
 * read through a local helper that polls the activity for the next one, so each tap is matched
 * with exactly what it started.
 */
package com.galvebex.tracklogevo.ui.activity.liveview_flota

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import com.galvebex.tracklogevo.BackendTest
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.ui.activity.contacts.ContactsActivity
import com.galvebex.tracklogevo.ui.activity.dashboard_truck.DashboardUnitActivity
import com.galvebex.tracklogevo.ui.activity.historic.HistoricActivity
import com.galvebex.tracklogevo.ui.dialog_fragment.ocurrencia.OcurrenciaDialogFragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LiveViewFlotaActivityTest : BackendTest() {

    @Test
    fun fleetMapShowsThatFleetRefreshesAndItsBarActs() {
        login()
        val app = RuntimeEnvironment.getApplication()
        // Empties the application's queue of started activities left by login(), so none of them
        // is later taken for one this screen starts.
        while (shadowOf(app).nextStartedActivity != null) Unit
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE)
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = -12.0553; longitude = -77.0865 }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, here)
        val activity = Robolectric.buildActivity(LiveViewFlotaActivity::class.java,
            Intent(app, LiveViewFlotaActivity::class.java).putExtra("IdFlota", 10)).setup().get()
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        // The map arrives through a callback, and the three fleet markers arrive only after the
        // fleet loads.
        assertTrue(waitFor { map != null && map!!.markers.size == 3 })
        assertEquals(setOf("ABC-101", "ABC-102", "ABC-103"), map!!.markers.map { it.title }.toSet())
        // The first markers fit the camera to the nearest units, away from the user's own spot.
        val fit = map!!.cameraPosition.target
        assertNotEquals(LatLng(here.latitude, here.longitude), fit)
        // Only latitude is bounded: the fitted target lies between the southernmost and
        // northernmost unit.
        assertTrue(map!!.markers.minOf { it.position.latitude } <= fit.latitude && fit.latitude <= map!!.markers.maxOf { it.position.latitude })

        // Once the first loads have settled, every 10 s the fleet is fetched again and drawn anew,
        // with the camera left where the user put it.
        waitFor(2000) { false }
        val before = map!!.markers.toList()
        map!!.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(-12.2, -77.0), 15f))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // Advancing the main looper's clock by 10 s fires the refresh, and entirely new marker
        // objects show the fleet was drawn again.
        assertTrue(waitFor { map!!.markers.size == 3 && map!!.markers.none { it in before } })
        assertEquals(LatLng(-12.2, -77.0), map!!.cameraPosition.target)

        map!!.clickMarker(map!!.markers.first { it.title == "ABC-101" })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.llBottom).visibility)
        // Polls for the next started activity until one appears or the wait's span ends, returning
        // it or null.
        fun started(): Intent? { var i: Intent? = null; waitFor(3000) { shadowOf(activity).nextStartedActivity?.also { i = it } != null }; return i }

        // Share: one chooser per tap, the template filled with the vehicle's plate and position.
        for (tap in 1..2) {
            activity.findViewById<View>(R.id.llShare).performClick()
            // The chooser wraps the share intent in EXTRA_INTENT. Its text takes the plate and the
            // latitud and longitud of mVehiculo.
            val share = started()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            val v = activity.mVehiculo!!
            assertEquals("Ubicación de la unidad ABC-101: https://maps.google.com/?q=${v.latitud},${v.longitud}",
                share.getStringExtra(Intent.EXTRA_TEXT))
            // The second tap of the loop checks that a later tap again starts exactly one chooser.
            assertNull("one chooser per tap", started())
        }
        activity.findViewById<View>(R.id.llRoutes).performClick()
        // Routes starts the history screen with the selected vehicle's id.
        started()!!.let { assertEquals(HistoricActivity::class.java.name, it.component!!.className); assertEquals("101", it.getStringExtra("idVehiculo")) }
        activity.findViewById<View>(R.id.llContacts).performClick()
        assertEquals(ContactsActivity::class.java.name, started()!!.component!!.className)
        activity.findViewById<View>(R.id.llDashboard).performClick()
        started()!!.let {
            assertEquals(DashboardUnitActivity::class.java.name, it.component!!.className)
            // The dashboard receives both the id and the plate, the extras DashboardUnitActivity
            // reads.
            assertEquals("101", it.getStringExtra("idVehiculo")); assertEquals("ABC-101", it.getStringExtra("placa"))
        }
        activity.findViewById<View>(R.id.rlPhone).performClick()
        // With CALL_PHONE granted, the phone button starts ACTION_CALL, which dials directly.
        started()!!.let { assertEquals(Intent.ACTION_CALL, it.action); assertEquals("tel:+51987654321", it.dataString) }
        activity.findViewById<View>(R.id.rlAlert).performClick()
        // The occurrence dialog is looked up by its class-name tag and must hold the selected
        // vehicle.
        assertTrue(waitFor {
            (activity.supportFragmentManager.findFragmentByTag(OcurrenciaDialogFragment::class.java.name) as OcurrenciaDialogFragment?)
                ?.mVehiculo?.idVehiculo == "101"
        })
    }
}
