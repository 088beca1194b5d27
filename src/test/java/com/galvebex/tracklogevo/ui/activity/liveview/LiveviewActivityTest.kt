/*
 * Opens the live detail of one vehicle with the idVehiculo extra the vehicle list passes. It
 * checks the map marker, the telemetry labels, the event list and the actions in the bar, then
 * files an occurrence through the dialog and reads it back from the backend. openDetail waits for
 * both the plate label and a single marker. It then clears the activities started while loading,
 * so each later nextStartedActivity returns only what a tap started.
 */
package com.galvebex.tracklogevo.ui.activity.liveview

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.galvebex.tracklogevo.BackendTest
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.adapter.RestAdapterManager
import com.galvebex.tracklogevo.network.request.ocurrencia.OcurrenciaIncidenciasRequest
import com.galvebex.tracklogevo.ui.activity.contacts.ContactsActivity
import com.galvebex.tracklogevo.ui.activity.historic.HistoricActivity
import com.galvebex.tracklogevo.ui.dialog_fragment.ocurrencia.OcurrenciaDialogFragment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LiveviewActivityTest : BackendTest() {

    /**
     * Set by openDetail and read by text(), so every test calls openDetail first.
     */
    private lateinit var activity: LiveviewActivity

    /** Opens the detail of vehicle 101 as the vehicle list does, and waits for its position. */
    private fun openDetail(): GoogleMap {
        login()
        activity = Robolectric.buildActivity(LiveviewActivity::class.java, Intent().putExtra("idVehiculo", "101")).setup().get()
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        // Waiting on both the plate and the marker makes sure the vehicle data has arrived and the
        // map callback has run.
        assertTrue(waitFor { text(R.id.tvPlaca) == "ABC-101" && map?.markers?.size == 1 })
        shadowOf(activity).clearNextStartedActivities()
        return map!!
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun detailShowsPositionTelemetryEventsAndActions() {
        val map = openDetail()
        // The marker's tag holds the vehicle id, and the camera is centred on that marker.
        assertEquals("101", map.markers.single().tag)
        assertEquals(map.markers.single().position, map.cameraPosition.target)
        assertEquals("Luis Quispe", text(R.id.tvConductor))
        assertTrue(text(R.id.tvUbicacion).isNotEmpty() && text(R.id.tvVelocidad).endsWith(" Km/h"))
        assertTrue(text(R.id.tvMotor) in setOf("Encendido", "Apagado"))
        // The odometer shows one decimal followed by km, and the RPM label ends in rpm.
        assertTrue(text(R.id.tvOdometro).matches(Regex("\\d+\\.\\d km")) && text(R.id.tvRPM).endsWith(" rpm"))
        assertTrue(activity.findViewById<LinearLayout>(R.id.llEventos).childCount > 0)

        val shadow = shadowOf(activity)
        activity.findViewById<View>(R.id.llRoutes).performClick()
        assertEquals(HistoricActivity::class.java.name to "101", shadow.nextStartedActivity.let { it.component!!.className to it.getStringExtra("idVehiculo") })
        activity.findViewById<View>(R.id.llContacts).performClick()
        assertEquals(ContactsActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
        // CALL_PHONE is granted before the phone tap. The intent it starts carries the tel: URI.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CALL_PHONE)
        activity.findViewById<View>(R.id.rlPhone).performClick()
        assertEquals("tel:+51987654321", shadow.nextStartedActivity.dataString)
    }

    @Test
    fun reportAnOccurrenceForTheVehicle() {
        openDetail()
        activity.findViewById<View>(R.id.rlAlert).performClick()
        // The condition never holds, so the wait runs out and gives the dialog fragment time to be
        // added.
        waitFor(200) { false }
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<OcurrenciaDialogFragment>().single()
        val spinner = dialog.requireView().findViewById<Spinner>(R.id.spOcurrencias)
        // The spinner's adapter is set only once the occurrence types load.
        assertTrue(waitFor { spinner.adapter != null })
        assertEquals(listOf("Seleccione", "Robo de unidad", "Accidente de tránsito", "Falla mecánica", "Asalto al conductor", "Otro"),
            (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })

        // Index 3 is the fourth entry of the list above, so the filed occurrence must read Falla
        // mecánica.
        spinner.setSelection(3)
        dialog.requireView().findViewById<View>(R.id.rlLogin).performClick()
        // On success a toast is shown and the dialog is dismissed.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Ocurrencia registrada correctamente" && !dialog.isAdded })
        // An empty request lists the occurrences, and the first one is taken as the newest. The
        // one just filed must therefore head the list with the vehicle's plate and Pendiente.
        val newest = runBlocking { RestAdapterManager.api.postOcurrenciaIncidencias(OcurrenciaIncidenciasRequest()).await() }.body()!!.result.first()
        assertEquals(listOf("ABC-101", "Falla mecánica", "Pendiente"), listOf(newest.placa, newest.descripcion, newest.estado))
    }
}
