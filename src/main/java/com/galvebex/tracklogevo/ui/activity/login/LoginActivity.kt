/*
 * Drives the login screen, which offers three ways in: user name and password, a scanned QR code,
 * or a PIN typed into PINDialogFragment. Each path sends a request through LoginViewModel and
 * reacts in an observer on one of its LiveData fields. A token opens MainActivity, while an
 * accepted QR or PIN opens InvitadosMapActivity with unit ids and a start and end time. The QR
 * path is split in two: showInfo stores the decoded units and times in the view model before
 * posting the date check, and the observer from observarValidarFecha reads them back when the
 * answer arrives.
 */
package com.galvebex.tracklogevo.ui.activity.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.data_manager.CustomTokenManager
import com.galvebex.tracklogevo.network.request.TokenRequest
import com.galvebex.tracklogevo.network.request.invitacion.InvitacionValidarRequest
import com.galvebex.tracklogevo.network.request.usuario.UsuarioValidarFechaRequest
import com.galvebex.tracklogevo.network.response.BooleanResponse
import com.galvebex.tracklogevo.network.response.StringResponse
import com.galvebex.tracklogevo.network.response.invitacion.InvitacionResponse
import com.galvebex.tracklogevo.ui.activity.invitados.map.InvitadosMapActivity
import com.galvebex.tracklogevo.ui.activity.main.MainActivity
import com.galvebex.tracklogevo.ui.dialog_fragment.loading.LoadingDialogManager
import com.galvebex.tracklogevo.ui.dialog_fragment.pin.PINDialogFragment
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult

class LoginActivity : AppCompatActivity(),
PINDialogFragment.PinListener {

    private lateinit var loginViewModel : LoginViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // The view model is scoped to this activity, so it and its stored QR values survive a
        // configuration change.
        loginViewModel = ViewModelProviders.of(this).get(LoginViewModel::class.java)
        observarValidarFecha()

        findViewById<RelativeLayout>(R.id.rlLogin).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // The shared loading dialog is dismissed by the loginLiveData observer below,
                // whether the answer is a token or null.
                LoadingDialogManager.mSharedInstance.showLoadingDialog(supportFragmentManager)
                val request = TokenRequest()
                request.nombreUsuario = findViewById<AppCompatEditText>(R.id.etUsername).text.toString()
                request.contrasena = findViewById<AppCompatEditText>(R.id.etPassword).text.toString()
                loginViewModel.postLogin(request)
            }
        })
        loginViewModel.loginLiveData.observe(this@LoginActivity,
            object: Observer<StringResponse> {
                override fun onChanged(t: StringResponse?) {
                    LoadingDialogManager.mSharedInstance.dismissLoadingDialog()
                    if (t != null){
                        // The token is saved before leaving, and finish removes this screen so
                        // Back from MainActivity does not return to login.
                        CustomTokenManager.saveToken(t)
                        finish()
                        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                    }
                }
            })


        findViewById<LinearLayoutCompat>(R.id.llInvitacion).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                val scannerIntegrator = IntentIntegrator(this@LoginActivity)
                // The QR result comes back through onActivityResult, not through this listener.
                scannerIntegrator.setOrientationLocked(true)
                scannerIntegrator.setPrompt("Escanee el código QR")
                scannerIntegrator.initiateScan()
            }
        })

        findViewById<LinearLayoutCompat>(R.id.llPin).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // This activity is passed as the PinListener, so the entered PIN arrives in
                // onPinIngresado.
                val fragmentInstance = PINDialogFragment(this@LoginActivity)
                fragmentInstance.show(supportFragmentManager, fragmentInstance.javaClass.name)
            }
        })


        loginViewModel.validarQrLiveData.observe(this, object: Observer<InvitacionResponse> {
            override fun onChanged(t: InvitacionResponse?) {
                // A failed call gives null: nothing to judge.
                if (t == null) return

                // An id of 0 marks a rejected invitation.
                if (t.result.id != 0L) {
                    // idPlacas is a comma-separated list of unit ids; blank entries, such as one
                    // left by a trailing comma, are skipped.
                    val placas = t.result.idPlacas.split(",")
                    val listaUnidades = ArrayList<Int>()
                    for(placa in placas){
                        if (placa.trim().length != 0 )
                            listaUnidades.add(placa.trim().toInt())

                    }
                    val intent: Intent = Intent(this@LoginActivity,InvitadosMapActivity::class.java)
                    // The PIN path passes desde and hasta exactly as the server sent them, under
                    // the same extra keys that the QR path uses.
                    intent.putExtra("unidades", listaUnidades)
                    intent.putExtra("fechaInicio", t.result.desde)
                    intent.putExtra("fechaFin", t.result.hasta)
                    startActivity(intent)

                }

                else
                    Toast.makeText(this@LoginActivity, "PIN inválido", Toast.LENGTH_SHORT).show()
            }
        })


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // parseActivityResult returns null when the request code is not the scanner's, so other
        // results go to super.
        val result: IntentResult? = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            // The contents are null when the scan is cancelled or yields nothing.
            if (result.contents == null) {
                Toast.makeText(this@LoginActivity, "QR inválido", Toast.LENGTH_SHORT).show()
            } else {

                showInfo(result.contents)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun showInfo(qrContent: String) {

        // QR content: {unit,unit,...},{start,end}; every value is hex encoded and scaled by 1510
        val listaUnidades: ArrayList<Int> = ArrayList()
        // Splitting on "},{" leaves the units in the first part and the two dates in the second,
        // each with one leftover brace removed below.
        val listaPartida : List<String> = qrContent.split("},{")
        val unidades : List<String> = listaPartida[0].replace("{","").split(",")
        for (unidad in unidades){
            // Integer division drops any remainder; for example, hex "BCC" is 3020, and 3020 /
            // 1510 gives unit 2.
            listaUnidades.add((unidad.toLong(16) / 1510).toInt())
        }

        val fechas : List<String> = listaPartida[1].replace("}","").split(",")

        // Decoded dates have the form yyyyMMddHHmm
        val fecha1 = (fechas[0].toLong(16) / 1510).toString()
        val fecha2 = (fechas[1].toLong(16) / 1510).toString()

        // Dismissed by the observer registered in observarValidarFecha.
        LoadingDialogManager.mSharedInstance.showLoadingDialog(supportFragmentManager)
        var usuarioValidarFechaRequest = UsuarioValidarFechaRequest()

        // Each decoded string is sliced by fixed positions into two layouts. The extras get
        // yyyy-MM-dd HH:mm:00, while the request gets dd/MM/yyyy HH:mm:00. A decoded value shorter
        // than 12 digits makes substring throw.
        val fechaInicio = fecha1.substring(0,4) + "-" + fecha1.substring(4,6) + "-" + fecha1.substring(6,8) + " " + fecha1.substring(8,10) + ":" + fecha1.substring(10,12) + ":00"
        usuarioValidarFechaRequest.fechaInicio = fecha1.substring(6,8) + "/" + fecha1.substring(4,6) + "/" + fecha1.substring(0,4) + " " + fecha1.substring(8,10) + ":" + fecha1.substring(10,12) + ":00"
        val fechaFin = fecha2.substring(0,4) + "-" + fecha2.substring(4,6) + "-" + fecha2.substring(6,8) + " " + fecha2.substring(8,10) + ":" + fecha2.substring(10,12) + ":00"
        usuarioValidarFechaRequest.fechaFin = fecha2.substring(6,8) + "/" + fecha2.substring(4,6) + "/" + fecha2.substring(0,4) + " " + fecha2.substring(8,10) + ":" + fecha2.substring(10,12) + ":00"

        // These must be set before postValidarFecha, because the observer reads them back when the
        // answer arrives.
        loginViewModel.qrUnidades = listaUnidades
        loginViewModel.qrFechaInicio = fechaInicio
        loginViewModel.qrFechaFin = fechaFin
        loginViewModel.postValidarFecha(usuarioValidarFechaRequest)
    }

    /**
     * Registered once in onCreate, so each scan is judged by its own answer, with the units and
     * window that showInfo kept for it in the view model.
     */
    private fun observarValidarFecha() {
        loginViewModel.validarFechaLiveData.observe(this@LoginActivity,
            object: Observer<BooleanResponse> {
                override fun onChanged(t: BooleanResponse?) {
                    // Dismissed before the null check, so a failed call still clears the dialog.
                    LoadingDialogManager.mSharedInstance.dismissLoadingDialog()
                    if (t != null) {

                        if (t.result) {
                            val intent: Intent = Intent(this@LoginActivity,InvitadosMapActivity::class.java)
                            intent.putExtra("unidades", loginViewModel.qrUnidades)
                            intent.putExtra("fechaInicio", loginViewModel.qrFechaInicio)
                            intent.putExtra("fechaFin", loginViewModel.qrFechaFin)
                            startActivity(intent)
                        }
                        else
                            Toast.makeText(this@LoginActivity, "Acceso Denegado, QR Fuera de Periodo", Toast.LENGTH_SHORT).show()
                    }
                }
            })
    }


    /**
     * The server's answer is handled by the validarQrLiveData observer in onCreate. No loading
     * dialog is shown on this path.
     */
    override fun onPinIngresado(pin: String) {
        val invitacionRequest = InvitacionValidarRequest(pin)
        loginViewModel.postValidarPin(invitacionRequest)
    }


}
