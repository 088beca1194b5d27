/*
 * Checks the day reports of vehicle 101 against data seeded in the test backend: stops between two
 * chosen times, the day's events along with a day without them, and geofence visits after choosing
 * groups and geofences in two dialogs. Each screen is opened by screen(), which logs in first and
 * passes idVehiculo "101". The tall-screen qualifier lays out every row, so the rows() helper can
 * read all the results from attached children. Because answers arrive asynchronously, each step
 * polls with waitFor before asserting. Rotations are simulated with the controller's recreate(),
 * to show that dialogs and their ticks survive.
 */
package com.galvebex.tracklogevo.ui.activity.reporte_eventos

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.galvebex.tracklogevo.BackendTest
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.ui.activity.reporte_eventos_geocercas.ReporteEventosGeocercasActivity
import com.galvebex.tracklogevo.ui.activity.reporte_paradas.ReporteParadasActivity
import com.galvebex.tracklogevo.ui.activity.reporte_paradas.ReporteParadasViewModel
import com.galvebex.tracklogevo.ui.dialog_fragment.geocercas_grupos.GeocercasGruposDialogFragment
import com.galvebex.tracklogevo.ui.dialog_fragment.geocercas_por_grupos.GeocercasPorGruposDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** The stops, events and geofence-visit reports of vehicle 101 (ABC-101) for one day. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class ReportesDelDiaTest : BackendTest() {

    /**
     * Returns the controller rather than the activity, so a test can recreate the screen.
     */
    private fun <T : Activity> screen(c: Class<T>): ActivityController<T> {
        login()
        val intent = Intent(RuntimeEnvironment.getApplication(), c).putExtra("idVehiculo", "101")
        return Robolectric.buildActivity(c, intent).setup()
    }

    private fun <T : Activity> open(c: Class<T>): T = screen(c).get()

    /**
     * This reads only attached child views, not the adapter, so it relies on every row being laid
     * out.
     */
    private fun RecyclerView.rows(id: Int) = (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }

    private fun pickTime(field: View, hour: Int, minute: Int) {
        // The time picker opens on focus, not on click; the newest dialog shown is taken to be
        // that picker.
        field.requestFocus()
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        dialog.updateTime(hour, minute)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun stopsOfTheDayBetweenTheChosenTimes() {
        val activity = open(ReporteParadasActivity::class.java)
        val answers = ViewModelProviders.of(activity).get(ReporteParadasViewModel::class.java).reporteLiveData
        // The screen's first answer must arrive before any picker is used, or it could be mistaken
        // for the picker's answer.
        assertTrue(waitFor { answers.value != null })
        // 12:00 to 23:59, one picker after the other, each waiting for its own answer.
        for ((field, hour, minute) in listOf(Triple(R.id.etFechaFin, 23, 59), Triple(R.id.etFechaInicio, 12, 0))) {
            val before = answers.value
            pickTime(activity.findViewById(field), hour, minute)
            // The check compares by identity: each pick must publish a new value object, even if
            // its content matched the last one.
            assertTrue(waitFor { answers.value !== before })
        }
        assertEquals("12:00:00", activity.findViewById<TextView>(R.id.etFechaInicio).text.toString())
        assertEquals("23:59:00", activity.findViewById<TextView>(R.id.etFechaFin).text.toString())

        val rv = activity.findViewById<RecyclerView>(R.id.rvRecycler)
        assertTrue(waitFor { rv.childCount == 4 })
        assertEquals(listOf("12:13", "12:42", "13:49", "15:26"), rv.rows(R.id.tvHoraInicio))
        assertEquals(listOf("12:34", "13:43", "15:20", "23:30"), rv.rows(R.id.tvHoraFin))
        assertEquals("Av. Arequipa 2780, Lince", rv.rows(R.id.tvUbicacion)[0])
        // Each duration is the end minus the start; for example, 15:26 to 23:30 gives 8:04, and
        // 12:42 to 13:43 gives 1:01.
        assertEquals(listOf("0:21 Hrs.", "1:01 Hrs.", "1:31 Hrs.", "8:04 Hrs."), rv.rows(R.id.tvTiempo))
    }

    @Test
    fun eventsOfTheDayAndAnEmptyDay() {
        val activity = open(ReporteEventosActivity::class.java)
        val rv = activity.findViewById<RecyclerView>(R.id.rvRecycler)
        val empty = activity.findViewById<View>(R.id.tvEmpty)
        // All nine of the day's events fit on the tall screen, so nine children are expected.
        assertTrue(waitFor { rv.childCount == 9 })
        assertEquals("ABC-101", activity.findViewById<TextView>(R.id.acSearch).text.toString())
        assertEquals(listOf("00:00", "07:09", "08:45", "09:49", "12:02", "12:13", "12:42", "13:49", "15:25"), rv.rows(R.id.tvHora))
        assertEquals("Cliente A", rv.rows(R.id.tvDetalle)[1])
        assertEquals("Exceso de velocidad: 97 Km/h (máx 80)", rv.rows(R.id.tvDetalle)[3])
        // Only the first six types are compared.
        assertEquals(listOf("Geocerca", "Geocerca", "Geocerca", "Velocidad", "Velocidad", "Geocerca"), rv.rows(R.id.tvTipo).take(6))
        assertEquals(View.GONE, empty.visibility)

        // A day the vehicle did not run: no rows and the "no results" text.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -20) }
        activity.findViewById<View>(R.id.rlFecha).performClick()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Calendar.MONTH is zero-based, as the picker expects; the date label check below adds 1
        // back.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { empty.visibility == View.VISIBLE })
        // itemCount is used because an empty list has no children to count.
        assertEquals(0, rv.adapter!!.itemCount)
        // The label is day/month/year; 20 days before 15 March, for example, gives "23/02/YYYY"
        // with the year in four digits.
        assertEquals(String.format("%02d/%02d/%4d", day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH) + 1, day.get(Calendar.YEAR)),
            activity.findViewById<TextView>(R.id.tvFecha).text.toString())
    }

    private fun dialog(activity: AppCompatActivity, tag: Class<out DialogFragment>): View {
        // The tag is the fragment's class name, and the wait lasts until its view exists, not just
        // until the fragment is added.
        assertTrue(waitFor { activity.supportFragmentManager.findFragmentByTag(tag.name)?.view != null })
        return activity.supportFragmentManager.findFragmentByTag(tag.name)!!.requireView()
    }

    private fun dialogRows(activity: AppCompatActivity, tag: Class<out DialogFragment>, n: Int): RecyclerView {
        val rv = dialog(activity, tag).findViewById<RecyclerView>(R.id.rvRecycler)
        // The rows load asynchronously, so the wait lasts until the expected count is laid out.
        assertTrue(waitFor { rv.childCount == n })
        return rv
    }

    private fun accept(activity: AppCompatActivity, tag: Class<out DialogFragment>) =
        dialog(activity, tag).findViewById<View>(R.id.rlAceptar).performClick()

    @Test
    fun geofenceVisitsAfterChoosingGroupsAndGeofences() {
        val screen = screen(ReporteEventosGeocercasActivity::class.java)
        var activity = screen.get()
        // The vehicle is preselected, but no geofence is chosen yet, and geofences need a group.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Debe seleccionar una geocerca por lo menos" })
        activity.findViewById<View>(R.id.rlGeocercas).performClick()
        assertEquals("Debe seleccionar un grupo por lo menos", ShadowToast.getTextOfLatestToast())
        // Without a chosen group, no geofence dialog may open.
        assertNull(activity.supportFragmentManager.findFragmentByTag(GeocercasPorGruposDialogFragment::class.java.name))

        // Groups: "TODOS" selects every group.
        activity.findViewById<View>(R.id.rlGrupos).performClick()
        val grupos = dialogRows(activity, GeocercasGruposDialogFragment::class.java, 4)
        assertEquals(listOf("TODOS", "Almacenes", "Clientes", "Mantenimiento"), grupos.rows(R.id.tvName))
        grupos.getChildAt(0).performClick()
        // Turning the phone re-creates the screen and the dialog, which keeps its ticks.
        screen.recreate()
        activity = screen.get()
        // The recreated dialog must list its rows again before accept reads its ticks.
        dialogRows(activity, GeocercasGruposDialogFragment::class.java, 4)
        accept(activity, GeocercasGruposDialogFragment::class.java)
        // The groups are compared as a set, so the order of the comma-joined label does not
        // matter.
        assertEquals(setOf("Almacenes", "Clientes", "Mantenimiento"),
            activity.findViewById<TextView>(R.id.tvGrupos).text.split(", ").toSet())

        // Geofences of those groups; the report asks for the ticked one only.
        activity.findViewById<View>(R.id.rlGeocercas).performClick()
        dialogRows(activity, GeocercasPorGruposDialogFragment::class.java, 5)
        // Re-created, the geofence dialog lists the same groups' geofences again.
        screen.recreate()
        activity = screen.get()
        val geocercas = dialogRows(activity, GeocercasPorGruposDialogFragment::class.java, 5)
        assertEquals(listOf("TODOS", "Almacén Central", "Cliente A", "Cliente B", "Taller"), geocercas.rows(R.id.tvName))
        // A row ticked (bold) then unticked is rebound normal again.
        geocercas.itemAnimator = null // each row is rebound in its own holder
        // A null typeface counts as not bold.
        fun bold() = geocercas.getChildAt(2).findViewById<TextView>(R.id.tvName).typeface?.style == Typeface.BOLD
        geocercas.getChildAt(2).performClick()
        assertTrue(waitFor(2000) { bold() })
        geocercas.getChildAt(2).performClick()
        assertTrue(waitFor(2000) { !bold() })
        // A third click ticks "Cliente A" again, leaving it as the only geofence chosen.
        geocercas.getChildAt(2).performClick()
        accept(activity, GeocercasPorGruposDialogFragment::class.java)
        assertEquals("Cliente A", activity.findViewById<TextView>(R.id.tvGeocercas).text.toString())

        val rv = activity.findViewById<RecyclerView>(R.id.rvRecycler)
        assertTrue(waitFor { rv.childCount == 2 })
        // Vehicle 101 entered Cliente A twice that day.
        assertEquals(listOf("Cliente A", "Cliente A"), rv.rows(R.id.tvGeocerca))
        assertEquals(listOf("07:09", "12:13"), rv.rows(R.id.tvIngreso).map { it.take(5) })
        assertEquals(listOf("08:40", "12:34"), rv.rows(R.id.tvSalida).map { it.take(5) })
        // Each stay is the exit time minus the entry time: 07:09 to 08:40 gives 01:31, and 12:13
        // to 12:34 gives 00:21.
        assertEquals(listOf("01:31 Hrs", "00:21 Hrs"), rv.rows(R.id.tvPermanencia))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvEmpty).visibility)
    }
}
