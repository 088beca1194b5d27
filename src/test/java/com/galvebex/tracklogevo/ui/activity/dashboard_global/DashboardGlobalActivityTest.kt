/*
 * Logs in, taps the dashboard entry on MainActivity, and builds DashboardGlobalActivity from the
 * intent it started. Once the line chart has data, it checks the fleet labels, both pie charts and
 * the seven-day histogram against the backend replacement's five vehicles. Last, it taps the start
 * button and checks that the dashboard finishes and starts MainActivity with the task cleared.
 */
package com.galvebex.tracklogevo.ui.activity.dashboard_global

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.galvebex.tracklogevo.BackendTest
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.ui.activity.main.MainActivity
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.PieChart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class DashboardGlobalActivityTest : BackendTest() {

    @Test
    fun globalDashboardFromMainShowsTheFleetAndStartReturnsToMain() {
        login()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tvDashboard).performClick()
        // Robolectric records the started intent without launching it, so the test builds the
        // activity from it.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(DashboardGlobalActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(DashboardGlobalActivity::class.java, intent).setup().get()
        val line = activity.findViewById<LineChart>(R.id.lcLineChart)
        // Line data appearing shows that the backend replies have been applied.
        assertTrue(waitFor { line.data != null })
        fun label(id: Int) = activity.findViewById<TextView>(id).text.toString()
        // Reads the values of the chart's single data set, in entry order.
        fun pie(id: Int) = activity.findViewById<PieChart>(id).data.dataSet.let { s -> (0 until s.entryCount).map { s.getEntryForIndex(it).value } }

        // demo's five vehicles: one panic today (ABC-102); excesses on ABC-101 and ABC-102.
        assertEquals("5 Unidades", label(R.id.tvUnidades))
        assertEquals("Pánico 1", label(R.id.tvAlarmas))
        assertEquals("ABC-102", label(R.id.tvDistancia))
        // Only a positive count is required, not a fixed number.
        assertTrue(label(R.id.tvExcesos), Regex("Excesos [1-9]\\d*").matches(label(R.id.tvExcesos)))
        assertTrue(label(R.id.tvVelocidad), label(R.id.tvVelocidad) in setOf("ABC-101", "ABC-102"))
        // Outer pie: engine off and on; inner pie: last report under 1 h (101-103), 1-24 h (104), older (105).
        val outer = pie(R.id.pieChart_Outter)
        assertEquals(2, outer.size)
        // The two slices together account for all five vehicles.
        assertEquals(5f, outer.sum(), 0f)
        // One value per age bucket, in the order the comment above lists them.
        assertEquals(listOf(3f, 1f, 1f), pie(R.id.pieChart_Inner))
        // Histogram: the last 7 days, newest first, x the index and the label its date.
        val set = line.data.dataSet
        val labels = (0 until set.entryCount).map { line.xAxis.valueFormatter.getFormattedValue(it.toFloat()) }
        // x values 0 to 6 format as the dates from today back to six days ago.
        assertEquals((0L..6L).map { LocalDate.now().minusDays(it).toString() }, labels)
        assertEquals((0 until 7).map { it.toFloat() }, (0 until 7).map { set.getEntryForIndex(it).x })
        // No bar can exceed the five vehicles, and the second entry, yesterday's, holds at least
        // 3.
        assertTrue((0 until 7).all { set.getEntryForIndex(it).y in 0f..5f } && set.getEntryForIndex(1).y >= 3f)

        activity.findViewById<View>(R.id.rlStart).performClick()
        assertTrue(activity.isFinishing)
        val back = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        // CLEAR_TASK makes MainActivity the new task root, so Back from it cannot return to the
        // dashboard.
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }
}
