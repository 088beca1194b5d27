/*
 * Checks the per-vehicle reports menu and three of the reports it opens. menu logs in, builds
 * MainActivity and calls showReports. tap clicks an entry and takes the intent it started. report
 * chains these, builds the report activity from that same intent and waits for its view model's
 * first LiveData value. row scrolls before reading a row, because only laid-out positions have
 * view holders. The date picker test also changes the day and expects an empty result.
 */
package com.galvebex.tracklogevo.ui.fragment.reportes

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import com.galvebex.tracklogevo.BackendTest
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.ui.activity.historic.HistoricActivity
import com.galvebex.tracklogevo.ui.activity.main.MainActivity
import com.galvebex.tracklogevo.ui.activity.reporte_alarmas.ReporteAlarmasActivity
import com.galvebex.tracklogevo.ui.activity.reporte_alarmas.ReporteAlarmasViewModel
import com.galvebex.tracklogevo.ui.activity.reporte_detallado.ReporteDetalladoActivity
import com.galvebex.tracklogevo.ui.activity.reporte_detallado.ReporteDetalladoViewModel
import com.galvebex.tracklogevo.ui.activity.reporte_eventos.ReporteEventosActivity
import com.galvebex.tracklogevo.ui.activity.reporte_eventos_geocercas.ReporteEventosGeocercasActivity
import com.galvebex.tracklogevo.ui.activity.reporte_incidencias.ReporteIncidenciasActivity
import com.galvebex.tracklogevo.ui.activity.reporte_journey.ReporteJourneyActivity
import com.galvebex.tracklogevo.ui.activity.reporte_journey.ReporteJourneyViewModel
import com.galvebex.tracklogevo.ui.activity.reporte_paradas.ReporteParadasActivity
import androidx.lifecycle.ViewModelProviders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** The reports menu of a vehicle (MainActivity.showReports) and the reports it opens. */
@RunWith(RobolectricTestRunner::class)
class ReportesFragmentTest : BackendTest() {

    /**
     * Compared with the start of each row's fecha, which begins with a yyyyMMdd date.
     */
    private val today = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Calendar.getInstance().time)

    /** Logs in, opens the reports menu of the vehicle as the vehicles list does, and taps entries. */
    private fun menu(idVehiculo: String = "102"): MainActivity {
        login()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.showReports(idVehiculo)
        // Idling the main looper lets the menu's views be created before entries are tapped.
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    private fun tap(main: MainActivity, entry: Int): Intent {
        main.findViewById<View>(entry).performClick()
        // nextStartedActivity removes the intent from the queue, so each tap is read once.
        return shadowOf(main).nextStartedActivity
    }

    /** Starts the report the entry opens, with the intent the menu sent, and waits for its first result. */
    private fun <A : Activity> report(entry: Int, type: Class<A>, result: (A) -> LiveData<*>): A {
        val intent = tap(menu(), entry)
        assertEquals(type.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        assertTrue(waitFor { result(activity).value != null })
        // The report screen shows the plate of the vehicle whose id it received.
        assertEquals("ABC-102", activity.findViewById<TextView>(R.id.acSearch).text.toString())
        return activity
    }

    /** The row view at an adapter position, laid out by the screen's RecyclerView. */
    private fun row(activity: Activity, position: Int): View {
        val rv = activity.findViewById<RecyclerView>(R.id.rvRecycler)
        // findViewHolderForAdapterPosition returns null for positions that are not laid out, so
        // the list scrolls and idles first.
        rv.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    private fun count(activity: Activity) = activity.findViewById<RecyclerView>(R.id.rvRecycler).adapter!!.itemCount

    @Test
    fun theEightEntriesOpenTheirScreensForTheVehicle() {
        // Vehicle 103 is used instead of the default, to show the id passes through unchanged.
        val main = menu("103")
        val expected = listOf(
            R.id.rlRutas to HistoricActivity::class.java, R.id.rlDetallado to ReporteDetalladoActivity::class.java,
            R.id.rlJourney to ReporteJourneyActivity::class.java, R.id.rlAlarmas to ReporteAlarmasActivity::class.java,
            R.id.rlGeocercas to ReporteEventosGeocercasActivity::class.java,
            R.id.rlEventos to ReporteEventosActivity::class.java, R.id.rlParadas to ReporteParadasActivity::class.java)
        for ((entry, screen) in expected) {
            val intent = tap(main, entry)
            assertEquals(screen.name, intent.component!!.className)
            // The screen's simple name is the assertion message, so a failure names the entry.
            assertEquals(screen.simpleName, "103", intent.getStringExtra("idVehiculo"))
        }
        val incidencias = tap(main, R.id.rlIncidencias)
        assertEquals(ReporteIncidenciasActivity::class.java.name, incidencias.component!!.className)
        // Only the incidents entry is sent without a vehicle id.
        assertFalse(incidencias.hasExtra("idVehiculo"))
    }

    @Test
    fun detailedReportShowsHourEventPlaceAndSpeedOfEachPositionOfTheDay() {
        val activity = report(R.id.rlDetallado, ReporteDetalladoActivity::class.java) {
            ViewModelProviders.of(it).get(ReporteDetalladoViewModel::class.java).liveData
        }
        val rows = ViewModelProviders.of(activity).get(ReporteDetalladoViewModel::class.java).liveData.value!!.result
        assertTrue(rows.size > 100)
        assertEquals(rows.size, count(activity))
        assertTrue(rows.all { it.fecha.startsWith(today) })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvEmpty).visibility)
        // Samples the first, middle and last rows: with 200 rows these are 0, 100 and 199.
        for (i in listOf(0, rows.size / 2, rows.size - 1)) {
            val v = row(activity, i)
            // The hour comes from characters 8–11 of fecha, so a fecha with 1430 there shows
            // 14:30.
            assertEquals(rows[i].fecha.substring(8, 10) + ":" + rows[i].fecha.substring(10, 12), text(v, R.id.tvHora))
            assertEquals(rows[i].evento, text(v, R.id.tvEvento))
            assertEquals(rows[i].ubicacion, text(v, R.id.tvUbicacion))
            // Speed is shown as a whole number followed by " Km/h".
            assertTrue(text(v, R.id.tvVelocidad).matches(Regex("\\d+ Km/h")))
        }
        assertTrue(rows.map { it.evento }.containsAll(listOf("Motor Encendido", "Motor Apagado", "Posición")))
    }

    @Test
    fun alarmsReportShowsTheAlarmPositionsOfTheDay() {
        val activity = report(R.id.rlAlarmas, ReporteAlarmasActivity::class.java) {
            ViewModelProviders.of(it).get(ReporteAlarmasViewModel::class.java).liveData
        }
        val rows = ViewModelProviders.of(activity).get(ReporteAlarmasViewModel::class.java).liveData.value!!.result
        assertEquals(rows.size, count(activity))
        assertEquals(setOf("Pánico", "Exceso de velocidad"), rows.map { it.evento }.toSet())
        val panico = row(activity, rows.indexOfFirst { it.evento == "Pánico" })
        assertEquals("Pánico", text(panico, R.id.tvEvento))
        // The panic alarm falls in the 10 o'clock hour.
        assertTrue(text(panico, R.id.tvHora).startsWith("10:"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvEmpty).visibility)
    }

    @Test
    fun journeyReportShowsTheTripsOfTheDay() {
        val activity = report(R.id.rlJourney, ReporteJourneyActivity::class.java) {
            ViewModelProviders.of(it).get(ReporteJourneyViewModel::class.java).liveData
        }
        val trips = ViewModelProviders.of(activity).get(ReporteJourneyViewModel::class.java).liveData.value!!.result
        assertTrue(trips.size >= 3)
        assertEquals(trips.size, count(activity))
        val v = row(activity, 0)
        assertEquals("Encendido", text(v, R.id.tvMotor_1))
        assertEquals(Color.GREEN, v.findViewById<TextView>(R.id.tvMotor_1).currentTextColor)
        assertEquals("Apagado", text(v, R.id.tvMotor_2))
        // Each trip starts with a green "Encendido" and ends with a red "Apagado".
        assertEquals(Color.RED, v.findViewById<TextView>(R.id.tvMotor_2).currentTextColor)
        assertEquals(trips[0].reporte_1.ubicacion, text(v, R.id.tvEvento_1))
        assertEquals(trips[0].reporte_2.ubicacion, text(v, R.id.tvEvento_2))
        val (h1, m1) = text(v, R.id.tvFecha_1).split(":").map { it.toInt() }
        val (h2, m2) = text(v, R.id.tvFecha_2).split(":").map { it.toInt() }
        val minutes = h2 * 60 + m2 - (h1 * 60 + m1)
        // The duration is worked out from the two shown H:mm times: 08:15 to 09:40 is 85 minutes,
        // shown as "1:25 Hrs.". This assumes both times are on the same day.
        assertEquals(String.format("%d:%02d Hrs.", minutes / 60, minutes % 60), text(v, R.id.tvTiempo))
        // The distance is a whole number with an optional leading space, and must not be zero.
        assertTrue(text(v, R.id.tvDistancia).matches(Regex(" ?\\d+ Kms.")))
        assertNotEquals(" 0 Kms.", text(v, R.id.tvDistancia))
    }

    @Test
    fun datePickerOpensOnTheShownDayAndAnEmptyDayShowsNoData() {
        val activity = report(R.id.rlDetallado, ReporteDetalladoActivity::class.java) {
            ViewModelProviders.of(it).get(ReporteDetalladoViewModel::class.java).liveData
        }
        val liveData = ViewModelProviders.of(activity).get(ReporteDetalladoViewModel::class.java).liveData
        val now = Calendar.getInstance()
        activity.findViewById<View>(R.id.rlFecha).performClick()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        assertEquals(listOf(now[Calendar.YEAR], now[Calendar.MONTH], now[Calendar.DAY_OF_MONTH]),
            listOf(dialog.datePicker.year, dialog.datePicker.month, dialog.datePicker.dayOfMonth))
        // Thirty days back is used as a day with no data.
        val empty = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -30) }
        dialog.updateDate(empty[Calendar.YEAR], empty[Calendar.MONTH], empty[Calendar.DAY_OF_MONTH])
        val before = liveData.value
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // This is an identity check, so it passes on any newly posted value, even one equal to the
        // old.
        assertTrue(waitFor { liveData.value !== before })
        assertEquals(SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(empty.time),
            activity.findViewById<TextView>(R.id.tvFecha).text.toString())
        // The empty day clears the list and shows tvEmpty instead.
        assertEquals(0, count(activity))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvEmpty).visibility)
        assertEquals("Sin resultados", text(activity.window.decorView, R.id.tvEmpty))
    }
}
