/*
 * Feeds two pushes to the messaging service and checks that only one notification remains, on
 * channel "1", carrying the latest text and a tap intent for MainActivity with that vehicle's id.
 * It then logs in against the shared backend replacement and builds MainActivity from that tap
 * intent, waiting until the map's search field shows the plate and the map is ready at zoom 19.
 * Last, it checks that a data-only message also posts a notification.
 */
package com.galvebex.tracklogevo.service

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import com.galvebex.tracklogevo.BackendTest
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.ui.activity.main.MainActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest : BackendTest() {

    /**
     * The gcm.n.* keys make RemoteMessage expose a notification with this title and body, while
     * IdVehiculo and Placa stay in its data map.
     */
    private fun push(idVehiculo: String, placa: String) = RemoteMessage(Bundle().apply {
        putString("gcm.n.e", "1")
        putString("gcm.n.title", "Pánico")
        putString("gcm.n.body", "Unidad $placa")
        putString("IdVehiculo", idVehiculo)
        putString("Placa", placa)
    })

    @Test
    fun notificationTapOpensTheMainScreenOnItsOwnVehicle() {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onMessageReceived(push("101", "ABC-101"))
        service.onMessageReceived(push("102", "ABC-102"))

        val manager = app.getSystemService(NotificationManager::class.java)
        assertNotNull(manager.getNotificationChannel("1"))
        // single() fails if the second push added a notification instead of replacing the first.
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("1", notification.channelId)
        assertEquals("Unidad ABC-102", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("102", tap.getStringExtra("IdVehiculo"))

        login()
        // Takes the activity start queued during login off Robolectric's queue.
        shadowOf(app).nextStartedActivity
        // Built with the tap intent, so onCreate reads IdVehiculo "102" and gives it to the map.
        val main = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        val mapFragment = main.supportFragmentManager.findFragmentById(R.id.flContainer)!!
        var map: GoogleMap? = null
        (mapFragment.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        val search = mapFragment.requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.acSearch)
        // The map and the vehicle search load asynchronously, so waitFor polls until both are
        // ready.
        assertTrue(waitFor { search.text.toString() == "ABC-102" && map != null })
        assertEquals(19f, map!!.cameraPosition.zoom)

        // A message with a data payload only is shown too.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("IdVehiculo", "103"); putString("Placa", "ABC-103") }))
        // Still a single notification: the data-only one replaces the earlier one and carries
        // vehicle 103.
        val dataOnly = shadowOf(manager).allNotifications.single()
        assertEquals("103", shadowOf(dataOnly.contentIntent).savedIntent.getStringExtra("IdVehiculo"))
    }
}
