/*
 * Robolectric tests of the vehicle list inside MainActivity, driven entirely through its views,
 * using login and waitFor from BackendTest. openList is the shared start for most tests: it logs
 * in, builds the activity, opens the list tab, waits for five rows and clears the record of
 * started activities. Rows are read by having the adapter create and bind a fresh view holder for
 * each position, so row text, colours and click actions can be checked without layout. sort works
 * through the filter dialog, and the tests compare the plate or driver column against expected
 * orders.
 */
package com.galvebex.tracklogevo.ui.fragment.vehicles

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galvebex.tracklogevo.BackendTest
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.TestBackend
import com.galvebex.tracklogevo.data_manager.CustomTokenManager
import com.galvebex.tracklogevo.ui.activity.dashboard_truck.DashboardUnitActivity
import com.galvebex.tracklogevo.ui.activity.liveview.LiveviewActivity
import com.galvebex.tracklogevo.ui.activity.login.LoginActivity
import com.galvebex.tracklogevo.ui.activity.main.MainActivity
import com.galvebex.tracklogevo.ui.dialog_fragment.filter.VehiclesFilterDialogFragment
import com.galvebex.tracklogevo.ui.dialog_fragment.loading.LoadingDialogManager
import com.galvebex.tracklogevo.ui.dialog_fragment.vehiculo_configuracion.VehiculoConfiguracionDialogFragment
import com.galvebex.tracklogevo.ui.fragment.reportes.ReportesFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class VehicleFragmentTest : BackendTest() {

    private lateinit var activity: MainActivity
    private lateinit var rv: RecyclerView

    /** Logs in, opens the main screen's "Vehículos" tab and waits for the five rows. */
    private fun openList() {
        login()
        // setup() takes the activity through create, start and resume to visible, so its views
        // exist before the tab is clicked.
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup().get()
        activity.findViewById<View>(R.id.tvVehiculos).performClick()
        // The safe cast gives null while the container holds another fragment or none, so waitFor
        // keeps polling instead of throwing.
        assertTrue(waitFor { (fragment() as? VehicleFragment)?.view != null })
        rv = fragment().requireView().findViewById(R.id.rvRecycler)
        // Every test that opens the list relies on exactly these five vehicles: ABC-101 to
        // ABC-103, DEF-104 and DEF-105.
        assertTrue(waitFor { rv.adapter!!.itemCount == 5 })
        // Without this, the first nextStartedActivity read in a test could return an intent
        // started while the list was opening.
        shadowOf(activity).clearNextStartedActivities()
    }

    /**
     * The !! throws if flContainer holds no fragment.
     */
    private fun fragment() = activity.supportFragmentManager.findFragmentById(R.id.flContainer)!!

    /**
     * Gives every attached fragment of type T, so callers choose single(), size or isEmpty() to
     * state how many dialogs they expect.
     */
    private inline fun <reified T> dialog() = activity.supportFragmentManager.fragments.filterIsInstance<T>()

    /** Row i as the list binds it, with the actions its swipe reveals. */
    @Suppress("UNCHECKED_CAST")
    private fun row(i: Int): View {
        // The unchecked cast lets createViewHolder and bindViewHolder accept the adapter's own
        // holder type.
        val a = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Each call builds a new, unattached holder, so a row read before the data changes keeps
        // its old text, while clicks on it still run the listeners the adapter bound for position
        // i.
        return a.createViewHolder(rv, a.getItemViewType(i)).also { a.bindViewHolder(it, i) }.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Binds the rows in adapter order; with no rows the result is empty.
     */
    private fun column(id: Int) = (0 until rv.adapter!!.itemCount).map { row(it).text(id) }

    /**
     * Matches by prefix because tvPlaca may carry the alias in parentheses, such as "ABC-101
     * (Camión 1)". A missing plate gives index -1, which row is then asked to bind.
     */
    private fun rowOf(placa: String) = row(column(R.id.tvPlaca).indexOfFirst { it.startsWith(placa) })

    private fun sort(key: Int, order: Int): List<String> {
        fragment().requireView().findViewById<View>(R.id.ivFilter).performClick()
        // The condition is never true, so this is only a fixed pause for the dialog to attach; its
        // result is ignored.
        waitFor(200) { false }
        // single() throws unless exactly one filter dialog is open.
        val v = dialog<VehiclesFilterDialogFragment>().single().requireView()
        v.findViewById<RadioButton>(key).isChecked = true
        v.findViewById<RadioButton>(order).isChecked = true
        v.findViewById<View>(R.id.rlAceptar).performClick()
        // take(7) cuts "DEF-104 (Sur 1)" to "DEF-104", so aliases do not affect the compared
        // order.
        return column(R.id.tvPlaca).map { it.take(7) }
    }

    @Test
    fun listShowsRowsNewestFirstWithStatusColoursAndRowActions() {
        openList()
        // parse throws if any row's date text does not fit this pattern.
        val dates = column(R.id.tvDate).map { SimpleDateFormat("dd/MM/yyyy HH:mm").parse(it)!! }
        // The list equals its own descending sort only when no row is newer than the one before
        // it; equal times are allowed.
        assertEquals(dates.sortedDescending(), dates)
        // DEF-105 shows its bare plate because its alias is empty.
        assertEquals(listOf("DEF-104 (Sur 1)", "DEF-105"), column(R.id.tvPlaca).takeLast(2))
        val abc101 = rowOf("ABC-101")
        assertEquals("ABC-101 (Camión 1)" to "Luis Quispe", abc101.text(R.id.tvPlaca) to abc101.text(R.id.tvConductor))
        // The status must be some text, a space, then a whole-number speed in parentheses, for
        // example "X (45 Km/h)".
        assertTrue(abc101.text(R.id.tvStatus).matches(Regex(".+ \\(\\d+ Km/h\\)")))
        // Last position under an hour old: green; under a day (104, 3 h): orange; older (105, 30 h): red.
        for ((placa, colour) in listOf("ABC-101" to R.color.truck_green, "DEF-104" to R.color.truck_orange, "DEF-105" to R.color.truck_red))
            // The cast throws unless the status view's background is a plain ColorDrawable.
            assertEquals(ContextCompat.getColor(activity, colour), (rowOf(placa).findViewById<View>(R.id.vStatus).background as ColorDrawable).color)

        val abc102 = rowOf("ABC-102")
        abc102.findViewById<View>(R.id.rlMap).performClick()
        // nextStartedActivity removes the intent it returns, so the next read sees only the
        // dashboard's intent.
        var started = shadowOf(activity).nextStartedActivity
        // The vehicle id travels as the string "102", not as a number.
        assertEquals(LiveviewActivity::class.java.name to "102", started.component!!.className to started.getStringExtra("idVehiculo"))
        abc102.findViewById<View>(R.id.rlDashboard).performClick()
        started = shadowOf(activity).nextStartedActivity
        assertEquals(DashboardUnitActivity::class.java.name, started.component!!.className)
        assertEquals("102" to "ABC-102", started.getStringExtra("idVehiculo") to started.getStringExtra("placa"))
        abc102.findViewById<View>(R.id.rlConfiguracion).performClick()
        assertTrue(waitFor { dialog<VehiculoConfiguracionDialogFragment>().size == 1 })
        abc102.findViewById<View>(R.id.rlReporte).performClick()
        // The report action replaces the container's fragment, and the new fragment carries the
        // vehicle's id.
        assertTrue(waitFor { (fragment() as? ReportesFragment)?.mIdVehicle == "102" })
    }

    @Test
    fun searchByPlateOrAliasAndSortOrders() {
        openList()
        val search = fragment().requireView().findViewById<TextView>(R.id.etSearch)
        search.text = "sur"
        // No wait is needed: filtering takes effect as the text is set. The lower-case "sur" still
        // finds the alias "Sur 1".
        assertEquals(listOf("DEF-104 (Sur 1)"), column(R.id.tvPlaca))
        search.text = "abc-10"
        // "abc-10" matches ABC-101, ABC-102 and ABC-103.
        assertEquals(3, rv.adapter!!.itemCount)
        // Clearing the search brings back all five rows before sorting starts.
        search.text = ""

        assertEquals(listOf("ABC-101", "ABC-102", "ABC-103", "DEF-104", "DEF-105"), sort(R.id.rbPlacas, R.id.rbAscending))
        assertEquals(listOf("DEF-105", "DEF-104", "ABC-103", "ABC-102", "ABC-101"), sort(R.id.rbPlacas, R.id.rbDescending))
        // Alias null (102), then empty (105), then alphabetical.
        assertEquals(listOf("ABC-102", "DEF-105", "ABC-101", "ABC-103", "DEF-104"), sort(R.id.rbAlias, R.id.rbAscending))
        // The plates this returns are ignored; the driver column is checked instead.
        sort(R.id.rbConductor, R.id.rbDescending)
        assertEquals(listOf("Rosa Condori", "Pedro Mamani", "Luis Quispe", "Carlos Huamán", "Ana Torres"), column(R.id.tvConductor))
        // Oldest first puts DEF-105 (30 h old) before DEF-104 (3 h old).
        assertEquals(listOf("DEF-105", "DEF-104"), sort(R.id.rbFecha, R.id.rbAscending).take(2))
        search.text = "def" // a search keeps the chosen order
        assertEquals(listOf("DEF-105", "DEF-104 (Sur 1)"), column(R.id.tvPlaca))
    }

    /**
     * The es-ES locale uses a comma as the decimal separator, so the limit is shown as "80,00" and
     * typed as "95,5".
     */
    @Test
    @Config(qualifiers = "es-rES")
    fun settingsSaveInACommaDecimalLocaleAndShowAfterTheListReloads() {
        openList()
        // Each call binds row ABC-101 afresh, so its click opens a dialog built from the current
        // list data.
        fun settings(): View {
            rowOf("ABC-101").findViewById<View>(R.id.rlConfiguracion).performClick()
            waitFor(200) { false }
            return dialog<VehiculoConfiguracionDialogFragment>().single().requireView()
        }
        fun View.checks() = listOf(R.id.cbVelocidadMaxima, R.id.cbGeocercas, R.id.cbAlarmas).map { findViewById<CheckBox>(it).isChecked }
        var v = settings()
        assertEquals("80,00" to listOf(true, true, false), v.text(R.id.etVelocidadMaxima) to v.checks())

        v.findViewById<TextView>(R.id.etVelocidadMaxima).text = "95,5"
        v.findViewById<CheckBox>(R.id.cbVelocidadMaxima).isChecked = false
        v.findViewById<CheckBox>(R.id.cbAlarmas).isChecked = true
        var reloaded = false
        // onChanged runs on a full data change such as notifyDataSetChanged. Registering before
        // the save means the reload that the save causes is not missed.
        rv.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { reloaded = true }
        })
        v.findViewById<View>(R.id.rlGuardar).performClick()
        // Both conditions are needed: the reload brings in the saved values, and the closed dialog
        // lets settings() find a single new one.
        assertTrue(waitFor { reloaded && dialog<VehiculoConfiguracionDialogFragment>().isEmpty() })

        // The reopened dialog must show 95.5 formatted with two decimals, the speed limit
        // unchecked and alarms checked.
        v = settings()
        assertEquals("95,50" to listOf(false, true, true), v.text(R.id.etVelocidadMaxima) to v.checks())
    }

    @Test
    fun aSessionEndedOnTheServerTakesTheListBackToLoginWithoutACrash() {
        // The setup is repeated here instead of calling openList, because the list may be opened
        // only after the server has been reset.
        login()
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup().get()
        waitFor(1500) { false } // the map's first loads settle
        val app = RuntimeEnvironment.getApplication()
        // The application's record is cleared because the check below reads started activities
        // from the application, not from the activity.
        shadowOf(app).clearNextStartedActivities()
        // The loading dialog from the first loads is dismissed and the main looper drained, so the
        // final dialog_loading check concerns only the list's own load.
        LoadingDialogManager.mSharedInstance.dismissLoadingDialog()
        shadowOf(Looper.getMainLooper()).idle()
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Uncaught exceptions from any thread are collected here instead of reaching the default
        // handler. The finally block restores the previous handler for later tests.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            TestBackend.server.reset() // the server forgets the session, so its renewal is refused
            activity.findViewById<View>(R.id.tvVehiculos).performClick()
            // peekNextStartedActivity leaves the intent in place, so waitFor can check it again on
            // each poll.
            assertTrue(waitFor { CustomTokenManager.getToken() == null &&
                shadowOf(app).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name })
            assertTrue(waitFor { activity.supportFragmentManager.findFragmentByTag("dialog_loading") == null })
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        // Comparing the lists shows any collected crash in the failure message.
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
