/*
 * Fetches the signed-in user's summary and vehicle list through QRViewModel, fills the text views,
 * and draws a QR code for the user and vehicle ids. The calls run in a fixed order. onViewCreated
 * asks for the user first, and the user observer then asks for the vehicles. The vehicle observer
 * stores the first vehicle id and calls generateQR. The two id fields hold the state that these
 * observers share with generateQR.
 */
package com.galvebex.tracklogevo.ui.fragment.qr

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.galvebex.tracklogevo.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter

class QRFragment: Fragment() {

    /**
     * Assigned in onViewCreated before any observer or request can use it.
     */
    private lateinit var viewModel: QRViewModel
    /**
     * Ids arrive as strings from the responses and are parsed to Int only in generateQR.
     */
    private var idUsuario : String = ""
    private var idVehicle : String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_qr, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to this fragment, so the same QRViewModel and its LiveData survive configuration
        // changes.
        viewModel = ViewModelProviders.of(this).get(QRViewModel::class.java)
        // Bound to viewLifecycleOwner, so callbacks stop once the view is destroyed and
        // requireView() has a view.
        viewModel.liveData.observe(viewLifecycleOwner, Observer { it->
            if(it != null){
                idUsuario = it.result.idUsuario
                (requireView().findViewById<AppCompatTextView>(R.id.tvUsuario)).text = it.result.nombreUsuario
                (requireView().findViewById<AppCompatTextView>(R.id.tvRazonSocial)).text = it.result.nombreCompleto
                (requireView().findViewById<AppCompatTextView>(R.id.tvUnidades)).text = "${it.result.unidades} Unidades"
                (requireView().findViewById<AppCompatTextView>(R.id.tvEjecutivo)).text = "${it.result.nombreEjecutivo} (${it.result.ejecutivo})"
                (requireView().findViewById<AppCompatTextView>(R.id.tvGenerado)).text = it.result.generado

                // The vehicle request is chained here so idUsuario is already set when the vehicle
                // observer calls generateQR.
                viewModel.getVehiculos()
            }
        })

        viewModel.unitsLiveData.observe(viewLifecycleOwner, Observer {it->
            if(it != null){
                // An empty vehicle list leaves the QR image unset, and only the first vehicle is
                // used.
                if(it.result.size > 0) {
                    idVehicle = it.result[0].idVehiculo
                    generateQR()
                }
            }
        })

        viewModel.getUsuario()
    }

    private fun generateQR(){
        val writer = QRCodeWriter()
        try {
            // Each id is turned into a hex string for the URL, so 255 becomes "ff".
            val idUser = Integer.parseInt(idUsuario)
            val idVehic = Integer.parseInt(idVehicle)
            // User and vehicle ids are sent as hex in the QR URL
            val urlHex = String.format("http://203.0.113.10/appevo/receive.php?idu=%s&idp=%s", Integer.toHexString(idUser), Integer.toHexString(idVehic))
            // The requested size is 512 by 512, and the bitmap takes the matrix's own width and
            // height.
            val bitMatrix = writer.encode(urlHex, BarcodeFormat.QR_CODE, 512, 512)
            val width = bitMatrix.width
            val height = bitMatrix.height
            // RGB_565 holds pure black and white in two bytes per pixel.
            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
            for (x in 0 until width) {
                for (y in 0 until height) {
                    bmp.setPixel(x, y, if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE)
                }
            }
            requireView().findViewById<AppCompatImageView>(R.id.ivQR).setImageBitmap(bmp)
        } catch (e: WriterException) {
            e.printStackTrace()
        }
    }
}
