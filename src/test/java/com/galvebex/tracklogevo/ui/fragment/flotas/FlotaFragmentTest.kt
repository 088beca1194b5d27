/*
 * Checks the fleet tab of MainActivity against the backend that BackendTest signs in to. Fleet
 * headers expand into their vehicle rows. A swiped vehicle row uncovers action buttons, and each
 * button starts its screen, dialog or fragment. The search box filters fleets and plates. touchRow
 * builds raw touch streams for the RecyclerView. shown, rows and row re-read the laid-out children
 * on every call, so they follow each rebind. openFleets must run first in each test because it
 * sets main.
 */
package com.galvebex.tracklogevo.ui.fragment.flotas

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.RecyclerView
import com.galvebex.tracklogevo.BackendTest
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.ui.activity.dashboard_truck.DashboardUnitActivity
import com.galvebex.tracklogevo.ui.activity.liveview_flota.LiveViewFlotaActivity
import com.galvebex.tracklogevo.ui.activity.main.MainActivity
import com.galvebex.tracklogevo.ui.fragment.reportes.ReportesFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Touches a RecyclerView row as a finger would: a tap, or a slow drag to the left edge. */
internal fun touchRow(rv: RecyclerView, row: View, swipeLeft: Boolean) {
    // Every event shares this down time. Move i is stamped 50·i ms later, so a swipe's up lands at
    // 1010 ms and a tap's up at 10 ms.
    val t = SystemClock.uptimeMillis()
    // row.top and row.left come from the RecyclerView's own layout, so these coordinates are
    // already in the space dispatchTouchEvent expects.
    val y = row.top + row.height / 2f
    // The touch starts at 90% of the row's width. A row at left 0 that is 1000 px wide starts at
    // x0 = 900.
    val x0 = row.left + row.width * 0.9f
    fun send(action: Int, x: Float, dt: Long) =
        MotionEvent.obtain(t, t + dt, action, x, y, 0).also { rv.dispatchTouchEvent(it); it.recycle() }
    send(MotionEvent.ACTION_DOWN, x0, 0)
    val steps = if (swipeLeft) 20 else 0
    // This is linear interpolation to the left edge. With x0 = 900 and left = 0, move i is at 900
    // − 45·i and reaches 0 at i = 20. A tap has no moves.
    for (i in 1..steps) send(MotionEvent.ACTION_MOVE, x0 - (x0 - row.left) * i / steps, 50L * i)
    // A tap lifts where it went down. A swipe lifts at the row's left edge.
    send(MotionEvent.ACTION_UP, if (swipeLeft) row.left.toFloat() else x0, 50L * steps + 10)
}

/**
 * The tall screen lets all seven expanded rows be attached as children, because rows only sees
 * attached children.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class FlotaFragmentTest : BackendTest() {

    private lateinit var main: MainActivity
    /**
     * This is a getter rather than a stored value, so each use looks up the view currently in the
     * activity.
     */
    private val rv get() = main.findViewById<RecyclerView>(R.id.rvRecycler)

    /** The rows on screen, fleet headers and vehicles, by the text each shows. */
    private fun shown() = (0 until rv.childCount).map { rv.getChildAt(it) }
        .associateBy { (it.findViewById<TextView>(R.id.tvFlota) ?: it.findViewById(R.id.tvPlaca)).text.toString() }
    private fun rows() = shown().keys.toList()
    private fun row(text: String) = shown().getValue(text)

    private fun openFleets() {
        login()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tvFlotas).performClick()
        // Collapsed at first: only the two headers show, each with its vehicle count in brackets.
        assertTrue(waitFor { main.findViewById<RecyclerView?>(R.id.rvRecycler) != null && rows() == listOf("Norte (3)", "Sur (2)") })
    }

    @Test
    fun fleetsExpandAndEachRowActionOpensItsScreenClosingTheSwipedRow() {
        openFleets()
        // The fleets are expanded in reverse order, yet the list below still keeps fleet order,
        // with each fleet's vehicles after its header.
        touchRow(rv, row("Sur (2)"), false)
        touchRow(rv, row("Norte (3)"), false)
        assertTrue(waitFor { rows() == listOf("Norte (3)", "ABC-101 (Camión 1)", "ABC-102", "ABC-103 (Reparto Norte)", "Sur (2)", "DEF-104 (Sur 1)", "DEF-105") })

        // A swiped row of the second fleet uncovers its actions; the map closes it again.
        val sur1 = row("DEF-104 (Sur 1)")
        // This is the view the swipe translates, so a negative translationX means the row is open.
        val container = sur1.findViewById<View>(R.id.container)
        touchRow(rv, sur1, true)
        assertTrue("swiped open", waitFor { container.translationX < 0f })
        sur1.findViewById<View>(R.id.rlMap).performClick()
        val map = shadowOf(main).nextStartedActivity
        assertEquals(LiveViewFlotaActivity::class.java.name, map.component!!.className)
        // The map receives the fleet id as an Int extra. The default 0 makes a missing extra fail
        // the check.
        assertEquals(11, map.getIntExtra("IdFlota", 0))
        // The row is looked up again because the list may have rebound it while the activity was
        // being started.
        assertTrue("closed after its action", waitFor { row("DEF-104 (Sur 1)").findViewById<View>(R.id.container).translationX == 0f })

        val abc = row("ABC-101 (Camión 1)")
        abc.findViewById<View>(R.id.rlDashboard).performClick()
        val dashboard = shadowOf(main).nextStartedActivity
        assertEquals(DashboardUnitActivity::class.java.name, dashboard.component!!.className)
        // The dashboard gets the id as a String and the bare plate, without the alias shown in
        // brackets.
        assertEquals("101", dashboard.getStringExtra("idVehiculo"))
        assertEquals("ABC-101", dashboard.getStringExtra("placa"))

        abc.findViewById<View>(R.id.rlConfiguracion).performClick()
        // Configuration opens a dialog fragment under this tag rather than starting an activity.
        assertTrue(waitFor { main.supportFragmentManager.findFragmentByTag("VehiculoConfiguracionDialogFragment") != null })

        abc.findViewById<View>(R.id.rlReporte).performClick()
        // The report entry replaces the main container's fragment.
        assertTrue(waitFor { main.supportFragmentManager.findFragmentById(R.id.flContainer) is ReportesFragment })
    }

    @Test
    fun searchMatchesFleetNamesWholeAndPlatesOneByOne() {
        openFleets()
        val search = main.findViewById<AppCompatEditText>(R.id.etSearch)
        search.setText("102")
        // "102" matches only one plate, so the Norte header shows a count of 1 and Sur disappears.
        assertTrue(waitFor { rows() == listOf("Norte (1)") })
        search.setText("sur")
        // A fleet name match keeps the whole fleet, and it ignores case: "sur" finds "Sur" with
        // both of its vehicles.
        assertTrue(waitFor { rows() == listOf("Sur (2)") })
        search.setText("xyz")
        assertTrue(waitFor { rows().isEmpty() })
        search.setText("")
        // Clearing the text restores the collapsed, unfiltered list.
        assertTrue(waitFor { rows() == listOf("Norte (3)", "Sur (2)") })
    }
}
