package com.galvebex.tracklogevo.ui.activity.login

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.DialogFragment
import com.galvebex.tracklogevo.BackendTest
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.TestBackend
import com.galvebex.tracklogevo.ui.activity.invitados.map.InvitadosMapActivity
import com.galvebex.tracklogevo.ui.dialog_fragment.pin.PINDialogFragment
import com.google.zxing.integration.android.IntentIntegrator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** Guest entry from the login screen: by QR and by PIN, and when the backend is down. */
@RunWith(RobolectricTestRunner::class)
class GuestAccessTest : BackendTest() {

    private val screen by lazy { Robolectric.buildActivity(LoginActivity::class.java).setup() }
    private val login get() = screen.get()

    /** Clicks "invitación" and answers the scan the way ZXing does. */
    private fun scan(qr: String?, resultCode: Int = Activity.RESULT_OK) {
        login.findViewById<View>(R.id.llInvitacion).performClick()
        val request = shadowOf(login).nextStartedActivityForResult
        assertEquals(IntentIntegrator.REQUEST_CODE, request.requestCode)
        shadowOf(login).receiveResult(request.intent, resultCode, Intent().putExtra("SCAN_RESULT", qr))
    }

    /** The guest-map intents started since the last call (the scanner's own start is skipped). */
    private fun mapsStarted() = generateSequence { shadowOf(login).nextStartedActivity }
        .filter { it.component!!.className == InvitadosMapActivity::class.java.name }.toList()

    private fun startedMap(): Intent {
        var started = emptyList<Intent>()
        assertTrue(waitFor { mapsStarted().also { started = it }.isNotEmpty() })
        return started.single()
    }

    private fun toast(text: String) = assertTrue(text, waitFor { ShadowToast.getTextOfLatestToast() == text })

    @Test
    fun qrInsideItsWindowOpensTheGuestMapWithItsUnits() {
        val now = LocalDateTime.now()
        // 2 000 000 * 1510 is past Int range: it must still decode.
        scan(qr(listOf(101L, 2_000_000L), now.minusHours(1), now.plusHours(1)))

        val map = startedMap()
        assertEquals(arrayListOf(101, 2_000_000), map.extras!!.getIntegerArrayList("unidades"))
        assertEquals(now.minusHours(1).format(EXTRA), map.getStringExtra("fechaInicio"))
        assertEquals(now.plusHours(1).format(EXTRA), map.getStringExtra("fechaFin"))

        // Turning the phone re-creates the login screen: a map it opens again has the same scan.
        screen.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(mapsStarted().all {
            it.extras!!.getIntegerArrayList("unidades") == map.extras!!.getIntegerArrayList("unidades") &&
                it.getStringExtra("fechaFin") == map.getStringExtra("fechaFin")
        })
    }

    @Test
    fun eachScanIsJudgedByItsOwnAnswer() {
        val now = LocalDateTime.now()
        // With the backend down the check fails: the loading dialog closes and the screen stays
        // able to check the next scan.
        TestBackend.server.caido = true
        scan(qr(listOf(101L), now.minusHours(1), now.plusHours(1)))
        assertTrue(waitFor { login.supportFragmentManager.findFragmentByTag("dialog_loading") == null })
        assertTrue(mapsStarted().isEmpty())
        TestBackend.server.caido = false
        scan(qr(listOf(101L), now.minusHours(1), now.plusHours(1)))
        startedMap()

        // A second scan, of a QR whose window has ended: refused, and the first scan's "true"
        // must not open the map again.
        scan(qr(listOf(102L), now.minusHours(3), now.minusHours(2)))
        toast("Acceso Denegado, QR Fuera de Periodo")
        assertTrue(mapsStarted().isEmpty())

        // A window that has not begun yet is refused too.
        ShadowToast.reset()
        scan(qr(listOf(102L), now.plusHours(2), now.plusHours(3)))
        toast("Acceso Denegado, QR Fuera de Periodo")
        assertTrue(mapsStarted().isEmpty())

        // Nothing read (the scanner was closed).
        scan(null, Activity.RESULT_CANCELED)
        toast("QR inválido")
        assertTrue(mapsStarted().isEmpty())
    }

    @Test
    fun pinOpensTheGuestMapWithTheInvitationsVehiclesAndWindow() {
        fun enterPin(pin: String) {
            val tag = PINDialogFragment::class.java.name
            if (login.supportFragmentManager.findFragmentByTag(tag) == null) {
                login.findViewById<View>(R.id.llPin).performClick()
                shadowOf(Looper.getMainLooper()).idle()
            }
            val dialog = login.supportFragmentManager.findFragmentByTag(tag) as DialogFragment
            dialog.requireView().findViewById<AppCompatEditText>(R.id.etPIN).setText(pin)
            dialog.requireView().findViewById<View>(R.id.rlIngresar).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }

        enterPin("")
        toast("Debe ingresar un código válido")
        // A PIN the backend could not check (it is down) opens nothing, and the next one is checked.
        TestBackend.server.caido = true
        enterPin("123456")
        waitFor(1000) { false }
        assertTrue(mapsStarted().isEmpty())
        TestBackend.server.caido = false
        enterPin("999999")
        toast("PIN inválido")
        assertTrue(mapsStarted().isEmpty())
        ShadowToast.reset()
        enterPin("654321") // expired
        toast("PIN inválido")

        // Turning the phone with the dialog open: the restored dialog reports to the new screen.
        login.findViewById<View>(R.id.llPin).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        screen.recreate()
        enterPin("123456")
        val map = startedMap()
        assertEquals(arrayListOf(101, 102), map.extras!!.getIntegerArrayList("unidades"))
        val today = LocalDateTime.now().toLocalDate()
        assertEquals(today.minusDays(1).atStartOfDay().format(SERVER), map.getStringExtra("fechaInicio"))
        assertEquals(today.plusDays(7).atTime(23, 59).format(SERVER), map.getStringExtra("fechaFin"))
    }

    companion object {
        private val QR_DATE = DateTimeFormatter.ofPattern("yyyyMMddHHmm")
        private val EXTRA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:00")
        private val SERVER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        /** The guest QR's data format: {units},{start,end}, each value multiplied by 1510, in hex. */
        fun qr(units: List<Long>, start: LocalDateTime, end: LocalDateTime): String {
            fun hex(v: Long) = java.lang.Long.toHexString(v * 1510)
            return "{" + units.joinToString(",") { hex(it) } + "},{" +
                hex(start.format(QR_DATE).toLong()) + "," + hex(end.format(QR_DATE).toLong()) + "}"
        }
    }
}
