/*
 * Checks the live map page that MainActivity opens on. There is one marker per vehicle, a timed
 * refresh replaces them all, search completion moves the camera, and the traffic and map-type
 * buttons toggle. A tapped vehicle opens a bottom bar whose actions share its location, start
 * other screens, call its adviser or open an alert dialog. openMap sets activity, fragment and
 * map, and it clears started activities so later intents come only from each test's own taps.
 */
package com.galvebex.tracklogevo.ui.fragment.map

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import com.galvebex.tracklogevo.BackendTest
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.ui.activity.contacts.ContactsActivity
import com.galvebex.tracklogevo.ui.activity.dashboard_truck.DashboardUnitActivity
import com.galvebex.tracklogevo.ui.activity.historic.HistoricActivity
import com.galvebex.tracklogevo.ui.activity.main.MainActivity
import com.galvebex.tracklogevo.ui.dialog_fragment.ocurrencia.OcurrenciaDialogFragment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Marker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MapFragmentTest : BackendTest() {

    private lateinit var activity: MainActivity
    private lateinit var fragment: MapFragment
    private lateinit var map: GoogleMap

    /** Logs in and opens the main screen, whose first page is the live map, with its five markers. */
    private fun openMap() {
        login()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The first page placed in flContainer is MapFragment, so no tab click is needed.
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup().get()
        fragment = activity.supportFragmentManager.findFragmentById(R.id.flContainer) as MapFragment
        var m: GoogleMap? = null
        (fragment.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { m = it }
        // Five markers mean the first vehicle load has been drawn.
        assertTrue(waitFor { m?.markers?.size == 5 })
        map = m!!
        // Activities started during setup are dropped, so nextStartedActivity only returns what
        // the test's own taps start.
        shadowOf(activity).clearNextStartedActivities()
    }

    /**
     * Markers are looked up anew on each use because a refresh replaces them. first throws if no
     * marker has that title.
     */
    private fun marker(placa: String) = map.markers.first { it.title == placa }

    private fun click(id: Int) = fragment.requireView().findViewById<View>(id).performClick()

    @Test
    fun liveMapShowsEveryVehicleRefreshesSearchesAndToggles() {
        openMap()
        assertEquals(setOf("ABC-101", "ABC-102", "ABC-103", "DEF-104", "DEF-105"), map.markers.map { it.title }.toSet())
        val before = map.markers
        // Advancing the main looper by 10 seconds runs the timed refresh. Afterwards all five
        // markers are new objects, and none is in the earlier list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(waitFor { map.markers.size == 5 && map.markers.none { it in before } })

        val search = fragment.requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.acSearch)
        // Search matches the alias as well as the plate, and ignores case: "reparto" finds ABC-103
        // and "def-104" finds DEF-104.
        for ((typed, placa) in listOf("reparto" to "ABC-103", "def-104" to "DEF-104")) {
            search.requestFocus()
            search.setText(typed)
            assertTrue(waitFor { search.adapter.count == 1 })
            search.showDropDown()
            // waitFor with a condition that is always false is used here only as a 100 ms pause,
            // letting the dropdown lay out before it is selected.
            waitFor(100) { false }
            search.listSelection = 0
            waitFor(100) { false }
            search.performCompletion()
            assertEquals(marker(placa).position, map.cameraPosition.target)
            // Picking a suggestion centres the camera on that vehicle's marker at zoom 19.
            assertEquals(19f, map.cameraPosition.zoom)
        }

        click(R.id.ivTraffic)
        click(R.id.ivMapType)
        assertTrue(map.isTrafficEnabled)
        // One tap of each button switches traffic on and the map type to hybrid.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mapType)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // draws the marker icons for real
    fun vehicleBarSharesOncePerTapAndOpensItsActions() {
        openMap()
        val abc101 = marker("ABC-101")
        // The icon BitmapHelper made for a vehicle (its label above the truck) has visible pixels.
        val icon = Marker::class.java.getDeclaredField("icon").apply { isAccessible = true }.get(abc101)
        val bitmap = icon.javaClass.getDeclaredField("bitmap").apply { isAccessible = true }.get(icon) as Bitmap
        // Passes if any pixel has non-zero alpha.
        assertTrue((0 until bitmap.width).any { x -> (0 until bitmap.height).any { y -> Color.alpha(bitmap.getPixel(x, y)) != 0 } })
        map.clickMarker(abc101)
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.llBottom).visibility)
        // A vehicle whose engine state is missing, or a single word, still opens its window.
        for (motor in listOf(null, "Encendido")) {
            // mVehiculo is the fragment's selected vehicle. Changing motor and tapping again
            // rebuilds the info window from it.
            fragment.mVehiculo!!.motor = motor
            map.clickMarker(marker("ABC-101"))
            assertTrue(marker("ABC-101").isInfoWindowShown)
        }

        val shadow = shadowOf(activity)
        val text = "Ubicación de la unidad ABC-101: https://maps.google.com/?q=${abc101.position.latitude},${abc101.position.longitude}"
        // Done twice: each tap must start exactly one chooser. The 500 ms pause followed by an
        // empty queue shows that no second one follows.
        repeat(2) {
            click(R.id.llShare)
            assertTrue(waitFor { shadow.peekNextStartedActivity() != null })
            // The chooser wraps the send intent in EXTRA_INTENT, and the shared text carries the
            // marker's coordinates.
            val send = shadow.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT))
            waitFor(500) { false }
            assertNull(shadow.nextStartedActivity)
        }

        click(R.id.llRoutes)
        shadow.nextStartedActivity.let {
            assertEquals(HistoricActivity::class.java.name, it.component!!.className)
            assertEquals("101", it.getStringExtra("idVehiculo"))
        }
        click(R.id.llContacts)
        assertEquals(ContactsActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
        click(R.id.llDashboard)
        shadow.nextStartedActivity.let {
            assertEquals(DashboardUnitActivity::class.java.name, it.component!!.className)
            assertEquals("101" to "ABC-101", it.getStringExtra("idVehiculo") to it.getStringExtra("placa"))
        }
        // With CALL_PHONE granted, the phone button starts an intent whose data is a tel: URI for
        // the adviser's number.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CALL_PHONE)
        click(R.id.rlPhone)
        assertEquals("tel:+51987654321", shadow.nextStartedActivity.dataString)
        // A vehicle without an adviser: a message instead of a call.
        fragment.mVehiculo!!.telefono = null
        click(R.id.rlPhone)
        assertNull(shadow.nextStartedActivity)
        assertEquals("No cuenta con un asesor asignado", ShadowToast.getTextOfLatestToast())

        click(R.id.rlAlert)
        // The pause lets the dialog fragment's transaction commit. The dialog holds the vehicle
        // that was tapped.
        waitFor(200) { false }
        assertEquals("ABC-101", activity.supportFragmentManager.fragments.filterIsInstance<OcurrenciaDialogFragment>().single().mVehiculo!!.placa)
    }
}
