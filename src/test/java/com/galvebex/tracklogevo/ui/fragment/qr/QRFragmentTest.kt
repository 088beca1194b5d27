/*
 * Opens the account tab of MainActivity and checks the user and company fields. It then decodes
 * the QR image with ZXing and compares the text it carries.
 */
package com.galvebex.tracklogevo.ui.fragment.qr

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.galvebex.tracklogevo.BackendTest
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.ui.activity.main.MainActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QRFragmentTest : BackendTest() {

    @Test
    fun accountShowsTheUserAndAQrOfUserAndFirstVehicle() {
        login()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tvCuenta).performClick()
        // Waits until the ImageView holds a bitmap drawable, that is, until the QR has been drawn.
        assertTrue(waitFor { (main.findViewById<ImageView?>(R.id.ivQR)?.drawable as? BitmapDrawable)?.bitmap != null })
        fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
        assertEquals("demo", text(R.id.tvUsuario))
        assertEquals("Transportes Demo S.A.C.", text(R.id.tvRazonSocial))
        // The count of units matches the five vehicles the other tests see.
        assertEquals("5 Unidades", text(R.id.tvUnidades))
        assertEquals("María Pérez (EJ001)", text(R.id.tvEjecutivo))
        // The generated time changes from run to run, so only its presence is checked.
        assertTrue(text(R.id.tvGenerado).isNotBlank())

        val bmp = (main.findViewById<ImageView>(R.id.ivQR).drawable as BitmapDrawable).bitmap
        // getPixels fills ARGB ints row by row with a stride of the width, which is the layout
        // RGBLuminanceSource expects.
        val pixels = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // HybridBinarizer turns the luminance into black and white. decode throws if no QR code is
        // found, which fails the test.
        val qr = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, pixels))))
        // idUsuario 1001 and the first vehicle, 101, in hexadecimal.
        assertEquals("http://203.0.113.10/appevo/receive.php?idu=3e9&idp=65", qr.text)
    }
}
