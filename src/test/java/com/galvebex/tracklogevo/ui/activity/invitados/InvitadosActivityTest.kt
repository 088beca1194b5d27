/*
 * Walks the guest flow. A PIN entered on the login screen yields the intent for the guest live
 * map. That map's refresh and its window-end check are exercised, and the guest route history is
 * checked to keep dates and times inside the invitation window. guestIntent feeds openGuestMap,
 * whose routes tap leads to the history screen. The pickDate and pickTime extensions return the
 * refusal toast or null, clearing the toast record first so an older toast is never read as a
 * pick's answer.
 */
package com.galvebex.tracklogevo.ui.activity.invitados

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.DialogFragment
import com.galvebex.tracklogevo.BackendTest
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.adapter.RestAdapterManager
import com.galvebex.tracklogevo.network.request.historial.HistorialRequest
import com.galvebex.tracklogevo.ui.activity.invitados.historic.InvitadosHistoricActivity
import com.galvebex.tracklogevo.ui.activity.invitados.map.InvitadosMapActivity
import com.galvebex.tracklogevo.ui.activity.login.LoginActivity
import com.galvebex.tracklogevo.ui.dialog_fragment.pin.PINDialogFragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** The guest's screens: the live map and the route history with its window checks. */
@RunWith(RobolectricTestRunner::class)
class InvitadosActivityTest : BackendTest() {

    @Before
    fun guestGivesALocation() {
        val app = RuntimeEnvironment.getApplication()
        // Every test's map screens need the fine location permission and a GPS fix. The fix lets
        // the camera checks tell a fit to the vehicles from a camera centred on the guest.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = -12.05; longitude = -77.04 }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, here)
    }

    /** The intent LoginActivity starts for PIN 123456 (vehicles 101 and 102). */
    private fun guestIntent(): Intent {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.llPin).performClick()
        // Idling the main looper runs the pending work that adds the PIN dialog fragment, so it
        // can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle()
        val pin = login.supportFragmentManager.findFragmentByTag(PINDialogFragment::class.java.name) as DialogFragment
        pin.requireView().findViewById<AppCompatEditText>(R.id.etPIN).setText("123456")
        pin.requireView().findViewById<View>(R.id.rlIngresar).performClick()
        var started: Intent? = null
        // The login result arrives after the backend answers. The loop polls until LoginActivity
        // has started another activity and keeps that intent.
        assertTrue(waitFor { shadowOf(login).nextStartedActivity?.also { started = it } != null })
        return started!!
    }

    private fun googleMap(activity: AppCompatActivity): GoogleMap {
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        // getMapAsync answers through a callback, so the map is awaited before it is returned.
        assertTrue(waitFor { map != null })
        return map!!
    }

    private fun openGuestMap(intent: Intent): Pair<InvitadosMapActivity, GoogleMap> {
        val activity = Robolectric.buildActivity(InvitadosMapActivity::class.java, intent).setup().get()
        val map = googleMap(activity)
        // Waits until the marker titles are exactly the two invited plates.
        assertTrue(waitFor { map.markers.map { it.title }.toSet() == setOf("ABC-101", "ABC-102") })
        return activity to map
    }

    @Test
    fun guestMapShowsTheInvitedVehiclesRefreshesAndClosesWhenTheWindowHasEnded() {
        val intent = guestIntent()
        val (activity, map) = openGuestMap(intent)
        // The banner repeats the fechaFin extra that login put in the intent.
        assertEquals("Tu acceso vence el " + intent.getStringExtra("fechaFin"),
            activity.findViewById<TextView>(R.id.tvFecha).text.toString())
        // The first markers fit the camera to the nearest vehicles, away from the guest's own spot.
        val fit = map.cameraPosition.target
        assertNotEquals(LatLng(-12.05, -77.04), fit)
        // Only latitude is bounded: the fitted target lies between the southernmost and
        // northernmost vehicle.
        assertTrue(map.markers.minOf { it.position.latitude } <= fit.latitude && fit.latitude <= map.markers.maxOf { it.position.latitude })

        map.clickMarker(map.markers.first { it.title == "ABC-101" })
        assertTrue(map.markers.first { it.title == "ABC-101" }.isInfoWindowShown)
        // Selecting a vehicle shows the routes button that leads to its history.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rlRoutes).visibility)

        // The next tick, 10 s later, reloads the vehicles (redrawn markers) and re-checks the window.
        waitFor(1500) { false } // the first loads settle
        val before = map.markers.toSet()
        // Moving the camera first lets the reload show that it does not fit the camera again.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(-12.2, -77.0), 15f))
        // Advancing the main looper's clock by 10 s fires the scheduled refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // The refresh removes the markers and adds new ones, so none of them equals a captured
        // one.
        assertTrue(waitFor { map.markers.size == 2 && map.markers.none { it in before } })
        assertFalse(activity.isFinishing)
        assertEquals("the reload leaves the camera where the guest put it", LatLng(-12.2, -77.0), map.cameraPosition.target)

        // The same screen for a window that has ended: its re-check closes it.
        val ended = Intent(intent).putExtra("fechaFin",
            LocalDateTime.now().minusMinutes(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:00")))
        val late = Robolectric.buildActivity(InvitadosMapActivity::class.java, ended).setup().get()
        // An ended window finishes the activity and shows this toast.
        assertTrue(waitFor { late.isFinishing })
        assertEquals("Acceso Denegado, QR Fuera de Periodo", ShadowToast.getTextOfLatestToast())
    }

    /** The route positions the backend holds for vehicle 101 on that day between those times. */
    private fun positions(day: LocalDate, from: String, to: String) = runBlocking {
        RestAdapterManager.api.postVehiculoInvitadoHistorial(HistorialRequest().apply {
            idVehiculo = "101"; fecha = day.toString(); horaInicio = from; horaFin = to
        }).await()
    }.body()!!.result.size

    @Test
    fun guestHistoryDrawsTheRouteOfEachDayOfATwoDayWindow() {
        val (mapActivity, guestMap) = openGuestMap(guestIntent())
        guestMap.clickMarker(guestMap.markers.first { it.title == "ABC-101" })
        mapActivity.findViewById<View>(R.id.rlRoutes).performClick()
        // The routes tap starts the guest history screen. Its intent is reused, with the window
        // extras replaced below.
        val routes = shadowOf(mapActivity).nextStartedActivity
        assertEquals(InvitadosHistoricActivity::class.java.name, routes.component!!.className)
        // An invitation from 10:00 on one day to 09:00 on the next.
        val first = LocalDate.now().minusDays(2)
        val second = first.plusDays(1)
        // putExtra replaces any window the map screen set, giving a window that spans two days.
        routes.putExtra("fechaInicio", "$first 10:00:00").putExtra("fechaFin", "$second 09:00:00")

        val history = Robolectric.buildActivity(InvitadosHistoricActivity::class.java, routes).setup().get()
        val map = googleMap(history)
        fun text(id: Int) = history.findViewById<TextView>(id).text.toString()
        // A range counts as drawn when the last polyline and the marker count both equal the
        // backend's count for it.
        fun drawn(count: Int) = waitFor { map.polylines.lastOrNull()?.points?.size == count && map.markers.size == count }
        // The first view: the first day from the window's start to the end of that day.
        assertEquals(listOf(first.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), "10:00:00", "23:59:00"),
            listOf(text(R.id.tvFecha), text(R.id.etFechaInicio), text(R.id.etFechaFin)))
        // The backend count for the same day and times the screen first asked for.
        val firstDay = positions(first, "10:00:00", "23:59:00")
        assertTrue(firstDay > 10 && drawn(firstDay))
        assertTrue(map.markers.all { it.title == "ABC-101" })

        // The second day, from its midnight to the window's end, then a range inside it.
        assertNull(history.pickDate(second.year, second.monthValue - 1, second.dayOfMonth))
        assertEquals("00:00:00" to "09:00:00", text(R.id.etFechaInicio) to text(R.id.etFechaFin))
        assertNull(history.pickTime(R.id.etFechaInicio, 7, 0))
        assertNull(history.pickTime(R.id.etFechaFin, 8, 30))
        val range = positions(second, "07:00:00", "08:30:00")
        // The narrowed range holds at least one position but fewer than the rest of the morning up
        // to the window's end. Exactly those positions are drawn.
        assertTrue(range in 1 until positions(second, "07:00:00", "09:00:00") && drawn(range))
        // Past the window's end: refused, and the range stays.
        assertEquals("Debe ingresar una hora válida en el rango permitido", history.pickTime(R.id.etFechaFin, 9, 30))
        assertEquals("08:30:00", text(R.id.etFechaFin))
    }

    /** Picks a date or time as a user does; returns the refusal toast, or null when accepted. */
    private fun InvitadosHistoricActivity.pickDate(year: Int, month: Int, day: Int): String? {
        // Cleared so a toast from an earlier step cannot pass as this pick's refusal.
        ShadowToast.reset()
        findViewById<View>(R.id.rlFecha).performClick()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        dialog.updateDate(year, month, day)
        return confirm(dialog)
    }

    private fun InvitadosHistoricActivity.pickTime(field: Int, hour: Int, minute: Int): String? {
        ShadowToast.reset()
        // Focus moves to the search field first, so a time field that already had focus gains it
        // again and reopens its dialog.
        findViewById<View>(R.id.acSearch).requestFocus()
        findViewById<View>(field).requestFocus()
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        dialog.updateTime(hour, minute)
        return confirm(dialog)
    }

    private fun confirm(dialog: android.app.AlertDialog): String? {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs whatever the confirm click queued, so any refusal toast is shown before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun historyPickersKeepToTheWindowAcrossAMonthBoundary() {
        // A window opened directly, with an empty vehicles list, that runs several days across a
        // month boundary and starts and ends at set times.
        val intent = Intent(RuntimeEnvironment.getApplication(), InvitadosHistoricActivity::class.java)
            .putExtra("idVehiculo", "101").putStringArrayListExtra("unidades", arrayListOf())
            .putExtra("fechaInicio", "2026-01-28 08:30:00").putExtra("fechaFin", "2026-02-03 18:00:00")
        val h = Robolectric.buildActivity(InvitadosHistoricActivity::class.java, intent).setup().get()
        val fecha = h.findViewById<TextView>(R.id.tvFecha)
        val inicio = h.findViewById<TextView>(R.id.etFechaInicio)
        val fin = h.findViewById<TextView>(R.id.etFechaFin)
        val badDate = "Debe ingresar una fecha válida en el rango permitido"
        val badTime = "Debe ingresar una hora válida en el rango permitido"
        // The screen opens on the window's first day.
        assertEquals("28/01/2026", fecha.text.toString())
        // The first day runs from the window's start to its own end.
        assertEquals("08:30:00", inicio.text.toString())
        assertEquals("23:59:00", fin.text.toString())

        // Dates: before, inside on both sides of the month boundary, after.
        assertEquals(badDate, h.pickDate(2026, 0, 27))
        // A day strictly inside the window runs the full day, from 00:00:00 to 23:59:00.
        assertNull(h.pickDate(2026, 0, 30))
        assertEquals("30/01/2026", fecha.text.toString())
        assertEquals("00:00:00" to "23:59:00", inicio.text.toString() to fin.text.toString())
        assertNull(h.pickDate(2026, 1, 1))
        assertEquals("01/02/2026", fecha.text.toString())
        // The day after the window's last day and a day a year earlier are both refused, and the
        // shown date stays as it was.
        assertEquals(badDate, h.pickDate(2026, 1, 4))
        assertEquals(badDate, h.pickDate(2025, 1, 1))
        assertEquals("01/02/2026", fecha.text.toString())

        // Start times on the start day: before the start, then inside (a later hour, earlier minute).
        assertNull(h.pickDate(2026, 0, 28))
        assertEquals(badTime, h.pickTime(R.id.etFechaInicio, 8, 29))
        // A later hour with an earlier minute is accepted, so the check compares the whole time
        // and not the minutes alone.
        assertNull(h.pickTime(R.id.etFechaInicio, 9, 15))
        assertEquals("09:15:00", inicio.text.toString())

        // End times on the end day: after the end is refused, inside is accepted.
        assertNull(h.pickDate(2026, 1, 3))
        // One minute past the end and a later hour are both refused, and the end field keeps the
        // window's end.
        assertEquals(badTime, h.pickTime(R.id.etFechaFin, 18, 1))
        assertEquals(badTime, h.pickTime(R.id.etFechaFin, 19, 0))
        assertEquals("18:00:00", fin.text.toString())
        assertNull(h.pickTime(R.id.etFechaFin, 17, 45))
        assertEquals("17:45:00", fin.text.toString())
    }
}
