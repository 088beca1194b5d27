/*
 * Checks the incidents screen of the demo account against the seeded incidents described below. In
 * the default range, only the last month is listed, newest first. An unrated incident can be rated
 * through a dialog that survives a rotation, after which its row shows the score image. Two date
 * pickers bound the list at both ends, and an empty result shows the "no results" text. Each test
 * logs in before the screen is built.
 */
package com.galvebex.tracklogevo.ui.activity.reporte_incidencias

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.galvebex.tracklogevo.BackendTest
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.ui.dialog_fragment.ocurrencia_calificar.OcurrenciaCalificarDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** Seeded incidents of demo: ABC-101 (12 days ago, rated 4), ABC-102 (3 days, Pendiente), DEF-104 (yesterday), ABC-103 (45 days). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class ReporteIncidenciasActivityTest : BackendTest() {

    /**
     * This reads only attached children, so it relies on the tall-screen qualifier laying out
     * every row.
     */
    private fun RecyclerView.rows(id: Int) = (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }

    private fun screen(): ActivityController<ReporteIncidenciasActivity> {
        login()
        // The controller is returned so that the rotation test can recreate the screen.
        return Robolectric.buildActivity(ReporteIncidenciasActivity::class.java).setup()
    }

    private fun open(): ReporteIncidenciasActivity = screen().get()

    @Test
    fun rateAnUnfinishedIncident() {
        val screen = screen()
        var activity = screen.get()
        var rv = activity.findViewById<RecyclerView>(R.id.rvRecycler)
        // The last month, newest first.
        assertTrue(waitFor { rv.childCount == 3 })
        assertEquals(listOf("DEF-104", "ABC-102", "ABC-101"), rv.rows(R.id.tvPlaca))
        assertEquals(listOf("En proceso", "Pendiente", "Finalizado"), rv.rows(R.id.tvEstado))
        val row = rv.getChildAt(1)
        // Row 1 is the pending ABC-102; it has no score image yet.
        assertEquals(View.GONE, row.findViewById<View>(R.id.ivCalificacion).visibility)

        row.findViewById<View>(R.id.tvCalificacion).performClick()
        assertTrue(waitFor { activity.supportFragmentManager.findFragmentByTag(OcurrenciaCalificarDialogFragment::class.java.name)?.view != null })
        var dialog = activity.supportFragmentManager.findFragmentByTag(OcurrenciaCalificarDialogFragment::class.java.name) as DialogFragment
        // No score chosen: the dialog stays and says so.
        dialog.requireView().findViewById<View>(R.id.rlCalificar).performClick()
        assertEquals("Debe seleccionar una calificación válida", ShadowToast.getTextOfLatestToast())
        // With no score chosen, the dialog stays added after the toast.
        assertTrue(dialog.isAdded)

        // Turning the phone re-creates the screen and the dialog, which still rates that incident.
        screen.recreate()
        activity = screen.get()
        rv = activity.findViewById(R.id.rvRecycler)
        // After recreate, the list and the dialog are fetched again, because the old references
        // belong to the destroyed activity.
        dialog = activity.supportFragmentManager.findFragmentByTag(OcurrenciaCalificarDialogFragment::class.java.name) as DialogFragment
        assertTrue(waitFor { dialog.view != null && rv.childCount == 3 })
        val view = dialog.requireView()

        // This picks score 4 and then confirms it.
        view.findViewById<View>(R.id.llPuntaje_4).performClick()
        view.findViewById<View>(R.id.rlCalificar).performClick()
        // The rated incident stays in row 1, but its status changes to "Finalizado".
        assertTrue(waitFor { rv.childCount == 3 && rv.rows(R.id.tvEstado)[1] == "Finalizado" })
        val rated = rv.getChildAt(1)
        assertEquals("ABC-102", rated.findViewById<TextView>(R.id.tvPlaca).text.toString())
        assertEquals(View.GONE, rated.findViewById<View>(R.id.tvCalificacion).visibility)
        val image = rated.findViewById<ImageView>(R.id.ivCalificacion)
        assertEquals(View.VISIBLE, image.visibility)
        // createdFromResId confirms that the image shown is the drawable for score 4.
        assertEquals(R.drawable.img_incidencia_4, shadowOf(image.drawable).createdFromResId)
        assertTrue(waitFor { !dialog.isAdded })
    }

    @Test
    fun theTwoDatesBoundTheList() {
        val activity = open()
        val rv = activity.findViewById<RecyclerView>(R.id.rvRecycler)
        assertTrue(waitFor { rv.childCount == 3 })
        // Each pick sets one bound, waits until both the adapter count and the plates match, and
        // only then returns.
        fun pick(label: Int, daysAgo: Int, expected: List<String>) {
            val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -daysAgo) }
            activity.findViewById<View>(label).performClick()
            val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
            dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            assertTrue(waitFor { rv.adapter!!.itemCount == expected.size && rv.rows(R.id.tvPlaca) == expected })
        }
        // A start 50 days ago brings in ABC-103 (45 days), listed last as the oldest.
        pick(R.id.rlFechaInicio, 50, listOf("DEF-104", "ABC-102", "ABC-101", "ABC-103"))
        // An end 20 days ago excludes the 12-day, 3-day and 1-day incidents, which leaves only
        // ABC-103.
        pick(R.id.rlFechaFin, 20, listOf("ABC-103"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvEmpty).visibility)
        // A start 30 days ago together with the end 20 days ago covers no incident, so the list is
        // empty.
        pick(R.id.rlFechaInicio, 30, emptyList())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvEmpty).visibility)
    }
}
