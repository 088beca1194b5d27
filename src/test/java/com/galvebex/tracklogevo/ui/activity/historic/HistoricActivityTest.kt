/*
 * Drives the vehicle route history screen as a user does: it picks a vehicle in the autocomplete,
 * then a date, then start and end times. It checks the markers, polyline, camera and info windows
 * drawn from the ViewModel's LiveData. Each pick sends a request, and step waits for a new
 * LiveData value before the next pick, so requests never overlap. The second test sets the
 * LiveData directly to check the 1500-position limit, then picks a day with no positions to see
 * the route cleared. open must run first, since every helper reads the activity, viewModel and map
 * it sets.
 */
package com.galvebex.tracklogevo.ui.activity.historic

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProviders
import com.galvebex.tracklogevo.BackendTest
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponse
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Marker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HistoricActivityTest : BackendTest() {

    /**
     * These three are set by open() and shared by every helper. Reading one before open() runs
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var activity: HistoricActivity
    private lateinit var map: GoogleMap
    private lateinit var viewModel: HistoricViewModel

    private fun open() {
        login()
        activity = Robolectric.buildActivity(HistoricActivity::class.java).setup().get()
        // ViewModelProviders.of(activity) returns the ViewModel held for this activity, so its
        // liveData is the one the screen observes.
        viewModel = ViewModelProviders.of(activity).get(HistoricViewModel::class.java)
        (activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        // getMapAsync hands the map over in a callback, so the test waits until the lateinit map
        // has been assigned.
        assertTrue(waitFor { this::map.isInitialized })
    }

    /** Does what the user does, then waits for the route it asks for (one request at a time). */
    private fun step(action: () -> Unit) {
        // The check compares by identity, so any new response object counts even if its content is
        // equal. An action that sends no request makes the assertion fail once waitFor gives up.
        val before = viewModel.liveData.value
        action()
        assertTrue(waitFor { viewModel.liveData.value !== before })
    }

    /** Types in the autocomplete and takes the first suggestion, as a user does. */
    private fun pickVehicle(text: String) {
        val ac = activity.findViewById<AppCompatAutoCompleteTextView>(R.id.acSearch)
        assertTrue(waitFor { ac.adapter != null })
        ac.requestFocus()
        ac.setText(text)
        // The adapter filters the typed text asynchronously, and the plate must match exactly one
        // vehicle.
        assertTrue(waitFor { ac.adapter.count == 1 })
        ac.showDropDown() // the framework shows it on the filter's result, but not under Robolectric
        // The selection is set again on each poll because it only holds once the popup's list is
        // showing.
        assertTrue(waitFor { ac.listSelection = 0; ac.listSelection == 0 })
        // performCompletion puts the selected suggestion into the field and passes it to the
        // item-click listener, as a tap on it would.
        ac.performCompletion()
    }

    private fun pickDate(cal: Calendar) {
        // Clicking the date row opens a DatePickerDialog, and ShadowDialog returns the latest one.
        // The cast fails if some other dialog opened instead.
        activity.findViewById<View>(R.id.rlFecha).performClick()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        dialog.updateDate(cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH])
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun pickTime(field: Int, hour: Int, minute: Int) {
        // Focusing the field opens its TimePickerDialog, and the positive button applies the
        // chosen time.
        activity.findViewById<AppCompatEditText>(field).requestFocus()
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        dialog.updateTime(hour, minute)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Taps the marker and reads its info window (drawn by the screen's InfoWindowAdapter). */
    private fun infoWindow(marker: Marker): View {
        map.clickMarker(marker)
        assertTrue(marker.isInfoWindowShown)
        // The adapter the screen installed is read from GoogleMap's private infoWindowAdapter
        // field by reflection. It is then asked to build the view for this marker.
        val f = GoogleMap::class.java.getDeclaredField("infoWindowAdapter").apply { isAccessible = true }
        return (f.get(map) as GoogleMap.InfoWindowAdapter).getInfoWindow(marker)
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun routeOfAVehicleDateAndTimesIsDrawnWithMarkersAndInfoWindows() {
        open()
        step { pickVehicle("ABC-102") }
        assertEquals("ABC-102", activity.findViewById<TextView>(R.id.acSearch).text.toString())
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }
        step { pickDate(yesterday) }
        assertEquals(SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(yesterday.time),
            activity.findViewById<AppCompatTextView>(R.id.tvFecha).text.toString())
        step { pickTime(R.id.etFechaInicio, 12, 0) }
        step { pickTime(R.id.etFechaFin, 12, 30) }
        assertEquals("12:00:00", activity.findViewById<AppCompatEditText>(R.id.etFechaInicio).text.toString())
        assertEquals("12:30:00", activity.findViewById<AppCompatEditText>(R.id.etFechaFin).text.toString())

        val day = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(yesterday.time)
        val markers = map.markers
        // One marker is drawn per position in the latest response.
        assertEquals(viewModel.liveData.value!!.result.size, markers.size)
        assertTrue(markers.size > 10)
        // The date strings compare as text. With the same dd/MM/yyyy day prefix the time part
        // decides, so the first marker is no earlier than 12:00 and the last no later than 12:30.
        assertTrue(text(infoWindow(markers.first()), R.id.tvFecha) >= "$day 12:00")
        assertTrue(text(infoWindow(markers.last()), R.id.tvFecha) <= "$day 12:30")
        val line = map.polylines.single()
        // The single polyline runs through the marker positions in the same order.
        assertEquals(markers.map { it.position }, line.points)
        assertTrue(line.pattern!!.any { it is Dash })
        // The camera ends on the route's last position.
        assertEquals(markers.last().position, map.cameraPosition.target)
        // Start, end, stop and heading icons are all images drawn from the app's drawables.
        assertTrue(markers.all { it.toString().contains("icon=BitmapDescriptor{bitmap") })
        val first = infoWindow(markers.first())
        assertEquals("ABC-102", text(first, R.id.tvPlaca))
        // The driver line of the info window repeats the marker's snippet.
        assertEquals(markers.first().snippet, text(first, R.id.tvConductor))
        assertTrue(text(first, R.id.tvFecha).startsWith(day))
        assertTrue(text(first, R.id.tvVelocidad).endsWith("Km/h"))
        assertTrue(text(first, R.id.tvMotor) in setOf("Encendido", "Apagado"))
        assertTrue(text(first, R.id.tvUbicacion).isNotEmpty())
    }

    @Test
    fun moreThan1500PositionsAreRefusedAndAnEmptyDayClearsTheRoute() {
        open()
        step { pickVehicle("ABC-101") }
        step { pickTime(R.id.etFechaFin, 23, 59) }
        // With the end at 23:59 the route holds over 100 positions, each drawn as a marker.
        assertTrue(viewModel.liveData.value!!.result.size > 100)
        assertEquals(viewModel.liveData.value!!.result.size, map.markers.size)
        // Kept to show below that a refused answer leaves the drawn route as it was.
        val drawn = map.markers.map { it.position }
        val one = viewModel.liveData.value!!.result.first()

        // The backend stand-in keeps at most one position a minute (1440 a day), so larger answers
        // are handed to the screen through its ViewModel, as the repository's would be.
        viewModel.liveData.value = VehiculoResponse(List(1501) { one })
        // 1501 positions exceed the limit. A toast reports it, and the markers and polyline keep
        // the previous route.
        assertEquals("Máximo 1500 posiciones", ShadowToast.getTextOfLatestToast())
        assertEquals(drawn, map.markers.map { it.position })
        assertEquals(drawn, map.polylines.single().points)

        // Clearing the toast record lets the null check below prove that no toast followed the
        // 1500-position answer.
        ShadowToast.reset()
        viewModel.liveData.value = VehiculoResponse(List(1500) { one })
        // Exactly 1500 is the largest answer accepted, and it is drawn in full.
        assertEquals(1500, map.markers.size)
        assertEquals(null, ShadowToast.getTextOfLatestToast())

        // A day 30 days back has no positions. Its answer clears the markers and leaves one empty
        // polyline.
        step { pickDate(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -30) }) }
        assertTrue(map.markers.isEmpty())
        assertTrue(map.polylines.single().points.isEmpty())
    }
}
