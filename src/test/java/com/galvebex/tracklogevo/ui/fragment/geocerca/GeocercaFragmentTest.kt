/*
 * Checks the geofence tab of MainActivity. The list and the map circles must agree, a tapped row
 * moves the camera, and delete, create and edit run through GeocercaActivity. openGeocercas sets
 * main, fragment and map, which the helpers read. For create and edit, the test taps a button and
 * then calls startGeocercaActivity, which takes the intent the fragment started, pauses the main
 * screen and builds the activity. save then finishes that activity and resumes the main screen,
 * and resuming is what reloads the list.
 */
package com.galvebex.tracklogevo.ui.fragment.geocerca

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.RecyclerView
import com.galvebex.tracklogevo.BackendTest
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.ui.activity.geocerca.GeocercaActivity
import com.galvebex.tracklogevo.ui.activity.main.MainActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// A tall screen, so that every row of the list is laid out.
@Config(qualifiers = "h1600dp")
@RunWith(RobolectricTestRunner::class)
class GeocercaFragmentTest : BackendTest() {

    /**
     * The controller is kept, not just the activity, so tests can pause and resume the main screen
     * around GeocercaActivity.
     */
    private lateinit var main: ActivityController<MainActivity>
    private lateinit var fragment: GeocercaFragment
    private lateinit var map: GoogleMap

    /** Logs in, opens the main screen and its "Geocercas" tab, and waits for the list. */
    private fun openGeocercas() {
        login()
        // The location permission is granted before the activity is built, so it is in place from
        // the first lifecycle step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<View>(R.id.tvGeocercas).performClick()
        // The tab's fragment transaction is not applied at once, so this waits until the fragment
        // exists and has a view.
        assertTrue(waitFor { (main.get().supportFragmentManager.findFragmentById(R.id.flContainer) as? GeocercaFragment)?.view != null })
        fragment = main.get().supportFragmentManager.findFragmentById(R.id.flContainer) as GeocercaFragment
        map = mapIn(fragment.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment)
        // Taller is the last row in the list, so finding it means the list has loaded.
        assertTrue("list", waitFor { row("Taller") != null })
    }

    private fun mapIn(f: SupportMapFragment): GoogleMap {
        var m: GoogleMap? = null
        // getMapAsync delivers the map in a later callback, hence the wait.
        f.getMapAsync { m = it }
        assertTrue(waitFor { m != null })
        return m!!
    }

    private fun rows(): List<View> {
        val rv = fragment.view!!.findViewById<RecyclerView>(R.id.rvRecycler)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun row(name: String) = rows().firstOrNull { text(it, R.id.tvName) == name }
    /**
     * A circle is identified by its exact centre. This relies on the coordinates matching the
     * served values exactly.
     */
    private fun circleAt(lat: Double, lng: Double) = map.circles.firstOrNull { it.center.latitude == lat && it.center.longitude == lng }

    /** Starts the GeocercaActivity the fragment asked for, with the main screen paused behind it. */
    private fun startGeocercaActivity(): Pair<GeocercaActivity, GoogleMap> {
        val intent: Intent = shadowOf(main.get()).nextStartedActivity
        assertEquals(GeocercaActivity::class.java.name, intent.component!!.className)
        // The main screen is paused as if the new activity covered it. The resume in save is what
        // the reload checks depend on.
        main.pause()
        val activity = Robolectric.buildActivity(GeocercaActivity::class.java, intent).setup().get()
        return activity to mapIn(activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment)
    }

    /** Saves, waits for the toast and the close, then returns to the list, which reloads. */
    private fun save(activity: GeocercaActivity, toast: String) {
        activity.findViewById<View>(R.id.rlSave).performClick()
        // On a successful save the activity finishes itself. The toast is read only after that.
        assertTrue(waitFor { activity.isFinishing })
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
        main.resume()
    }

    @Test
    fun listShowsCirclesAndRowsAndTappingARowMovesTheCamera() {
        openGeocercas()
        // Rows are in alphabetical order.
        assertEquals(listOf("Almacén Central", "Cliente A", "Cliente B", "Taller"), rows().map { text(it, R.id.tvName) })
        assertEquals(listOf("Almacenes", "Clientes", "Clientes", "Mantenimiento"), rows().map { text(it, R.id.tvGroup) })
        // Circles are added in the same order as the rows. Taller, the last row, has the 100 m
        // circle.
        assertEquals(listOf(300.0, 150.0, 200.0, 100.0), map.circles.map { it.radius })
        assertEquals(100.0, circleAt(-12.0205, -77.0580)!!.radius, 0.0)

        row("Taller")!!.findViewById<View>(R.id.clCoordinator).performClick()
        // Tapping a row centres the camera on its geofence at zoom 15.
        assertEquals(LatLng(-12.0205, -77.0580), map.cameraPosition.target)
        assertEquals(15f, map.cameraPosition.zoom)
    }

    @Test
    fun deleteDeactivatesAndTheGeofenceLeavesTheList() {
        openGeocercas()
        row("Cliente B")!!.findViewById<View>(R.id.ivDelete).performClick()
        // After the delete, the list drops the row and the map drops its circle, leaving three.
        assertTrue(waitFor { row("Cliente B") == null })
        assertEquals("Geocerca desactivada", ShadowToast.getTextOfLatestToast())
        assertEquals(3, map.circles.size)
        assertNull(circleAt(-12.1211, -77.0302))
    }

    @Test
    fun createSavesTheTappedCentreTheRadiusAndTheTypedFields() {
        openGeocercas()
        fragment.view!!.findViewById<View>(R.id.rlAdd).performClick()
        val (activity, newMap) = startGeocercaActivity()

        // The tap is away from the camera's centre: the geofence is saved where it is drawn.
        newMap.clickMap(LatLng(-12.1000, -77.0400))
        activity.findViewById<SeekBar>(R.id.sbRadio).progress = 237
        // The SeekBar value is rounded down to a multiple of ten, so 237 gives 230. The circle and
        // the label both show it.
        assertEquals(230.0, newMap.circles.single().radius, 0.0)
        assertEquals("230", activity.findViewById<TextView>(R.id.tvRadio).text.toString())
        activity.findViewById<AppCompatEditText>(R.id.etNombre).setText("Cliente C")
        activity.findViewById<AppCompatEditText>(R.id.etGrupo).setText("Clientes")
        save(activity, "Geocerca registrada")

        // The new row appears only after main.resume in save.
        assertTrue("reload on return", waitFor { row("Cliente C") != null })
        assertEquals("Clientes", text(row("Cliente C")!!, R.id.tvGroup))
        assertEquals(230.0, circleAt(-12.1000, -77.0400)!!.radius, 0.0)
    }

    @Test
    fun editStartsFromTheGeofenceAndSavesTheChange() {
        openGeocercas()
        row("Taller")!!.findViewById<View>(R.id.ivEdit).performClick()
        val (activity, editMap) = startGeocercaActivity()

        assertEquals("Taller", activity.findViewById<AppCompatEditText>(R.id.etNombre).text.toString())
        assertEquals("Mantenimiento", activity.findViewById<AppCompatEditText>(R.id.etGrupo).text.toString())
        // Edit mode starts with a single circle at the saved centre and radius, with the camera on
        // it.
        val circle = editMap.circles.single()
        assertEquals(LatLng(-12.0205, -77.0580), circle.center)
        assertEquals(100.0, circle.radius, 0.0)
        assertEquals(LatLng(-12.0205, -77.0580), editMap.cameraPosition.target)

        // The edit-mode marker is dragged to the new centre; the circle follows it.
        assertTrue(editMap.dragMarker(editMap.markers.single(), LatLng(-12.0300, -77.0600)))
        // The circle moves with the marker, and the radius stays 100 through the save.
        assertEquals(LatLng(-12.0300, -77.0600), circle.center)
        activity.findViewById<AppCompatEditText>(R.id.etNombre).setText("Taller Norte")
        save(activity, "Geocerca actualizada")

        assertTrue("reload on return", waitFor { row("Taller Norte") != null })
        assertNull(row("Taller"))
        // Still four rows: an edit replaces the geofence rather than adding one.
        assertEquals(4, rows().size)
        assertEquals(100.0, circleAt(-12.0300, -77.0600)!!.radius, 0.0)
    }
}
