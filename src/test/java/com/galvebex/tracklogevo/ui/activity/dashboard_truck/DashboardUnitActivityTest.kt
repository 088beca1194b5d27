/*
 * Opens the vehicle dashboard with the extras a vehicle's dashboard action passes. It waits until
 * the pie chart has data, then checks the plate, the two-slice usage donut, and the alarm, excess,
 * distance and speed labels against the day's positions the backend returns.
 */
package com.galvebex.tracklogevo.ui.activity.dashboard_truck

import android.content.Intent
import android.widget.TextView
import com.galvebex.tracklogevo.BackendTest
import com.galvebex.tracklogevo.R
import com.github.mikephil.charting.charts.PieChart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DashboardUnitActivityTest : BackendTest() {

    @Test
    fun vehicleDashboardShowsTodaysFiguresFromThePositions() {
        login()
        // As a vehicle's dashboard action opens it.
        val intent = Intent(RuntimeEnvironment.getApplication(), DashboardUnitActivity::class.java)
            .putExtra("idVehiculo", "102").putExtra("placa", "ABC-102")
        val activity = Robolectric.buildActivity(DashboardUnitActivity::class.java, intent).setup().get()
        val pie = activity.findViewById<PieChart>(R.id.pieChart)
        // The chart's data is set only once the screen's requests answer, and until then pie.data
        // is null. Every check below relies on this wait.
        assertTrue(waitFor { pie.data != null })
        fun label(id: Int) = activity.findViewById<TextView>(id).text.toString()

        assertEquals("ABC-102", label(R.id.tvPlaca))
        // Usage donut: engine-on minutes of the day, and the rest of the 1440.
        val donut = pie.data.dataSet
        assertEquals(2, donut.entryCount)
        val minutes = donut.getEntryForIndex(0).value
        assertTrue("minutes $minutes", minutes > 60f && minutes < 1440f)
        // The two slices add up to the minutes of a day: with 300 engine-on minutes the second
        // slice holds 1140. The delta absorbs float rounding.
        assertEquals(1440f, minutes + donut.getEntryForIndex(1).value, 0.001f)
        // The seed has one panic for ABC-102 today and speed excesses every day it runs.
        assertEquals("Pánico 1", label(R.id.tvAlarmas))
        assertTrue(label(R.id.tvExcesos), Regex("Excesos [1-9]\\d*").matches(label(R.id.tvExcesos)))
        // Accepts a point or a comma before the two decimals. Only the whole-kilometre group must
        // be positive.
        val km = Regex("(\\d+)[.,](\\d\\d) Kms").matchEntire(label(R.id.tvDistancia))
        assertTrue(label(R.id.tvDistancia), km != null && km.groupValues[1].toInt() > 0)
        // Speed has exactly one decimal after a point, and its whole part must lie in 1..120.
        val kph = Regex("(\\d+)\\.\\d Kph").matchEntire(label(R.id.tvVelocidad))
        assertTrue(label(R.id.tvVelocidad), kph != null && kph.groupValues[1].toInt() in 1..120)
    }
}
