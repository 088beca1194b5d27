/*
 * Swaps the fragment in flContainer as the bottom text views are tapped, and drives the policy and
 * logout flows through MainViewModel. The policy observer opens PoliticasDialogFragment with this
 * activity as its listener; accepting posts the policy id, and rejecting takes the same path as
 * the Salir button. Logging out is in two steps: salir posts the session token, and only the
 * getSalirLiveData observer deletes the stored token and restarts at LoginActivity. On each
 * creation the device's FCM token is also posted when one is stored.
 */
package com.galvebex.tracklogevo.ui.activity.main

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.data_manager.CustomFCMTokenManager
import com.galvebex.tracklogevo.data_manager.CustomTokenManager
import com.galvebex.tracklogevo.network.request.dispositivo.DispositivoRequest
import com.galvebex.tracklogevo.network.request.politica.PoliticaRequest
import com.galvebex.tracklogevo.network.request.token.TokenSalirRequest
import com.galvebex.tracklogevo.ui.activity.dashboard_global.DashboardGlobalActivity
import com.galvebex.tracklogevo.ui.activity.login.LoginActivity
import com.galvebex.tracklogevo.ui.dialog_fragment.politicas.PoliticasDialogFragment
import com.galvebex.tracklogevo.ui.fragment.flotas.FlotaFragment
import com.galvebex.tracklogevo.ui.fragment.geocerca.GeocercaFragment
import com.galvebex.tracklogevo.ui.fragment.map.MapFragment
import com.galvebex.tracklogevo.ui.fragment.qr.QRFragment
import com.galvebex.tracklogevo.ui.fragment.reportes.ReportesFragment
import com.galvebex.tracklogevo.ui.fragment.vehicles.VehicleFragment

/**
 * Hosts the map, vehicles, fleets, geofences and account fragments, and the reports of one
 * vehicle. A push notification opens it with "IdVehiculo", which the map focuses on.
 */
class MainActivity : AppCompatActivity(), PoliticasDialogFragment.PoliticasListener {

    private lateinit var viewModel: MainViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        viewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)

        // When opened from a notification the extra holds the vehicle id; otherwise getStringExtra
        // returns null and the map shows no particular vehicle.
        showFragment(MapFragment(intent.getStringExtra("IdVehiculo")))

        // The map tab passes null, so returning to the map never refocuses on the notification's
        // vehicle.
        findViewById<AppCompatTextView>(R.id.tvMapa).setOnClickListener { showFragment(MapFragment(null)) }
        findViewById<AppCompatTextView>(R.id.tvVehiculos).setOnClickListener { showFragment(VehicleFragment()) }
        findViewById<AppCompatTextView>(R.id.tvFlotas).setOnClickListener { showFragment(FlotaFragment()) }
        findViewById<AppCompatTextView>(R.id.tvGeocercas).setOnClickListener { showFragment(GeocercaFragment()) }
        findViewById<AppCompatTextView>(R.id.tvCuenta).setOnClickListener { showFragment(QRFragment()) }
        // The dashboard is a separate activity, so MainActivity stays beneath it in the task.
        findViewById<AppCompatTextView>(R.id.tvDashboard).setOnClickListener {
            startActivity(Intent(this, DashboardGlobalActivity::class.java))
        }
        findViewById<AppCompatTextView>(R.id.tvSalir).setOnClickListener { salir() }

        // A policy the user has not accepted yet (id 0) must be accepted before going on. After a
        // rotation the fragment manager has already restored the dialog, which is not shown twice.
        viewModel.getPoliticaLiveData().observe(this, Observer { politica ->
            if (politica != null && politica.id == 0L &&
                supportFragmentManager.findFragmentByTag(PoliticasDialogFragment::class.simpleName) == null) {
                PoliticasDialogFragment(politica.idPolitica, politica.enlace, this)
                    .show(supportFragmentManager, PoliticasDialogFragment::class.simpleName)
            }
        })
        // Any emission ends the session, whatever its value: the token is removed before
        // LoginActivity starts, and the flags clear the task so Back cannot return here.
        viewModel.getSalirLiveData().observe(this, Observer {
            CustomTokenManager.deleteToken()
            finish()
            startActivity(Intent(this, LoginActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
        })
        // The reply reaches the policy observer registered above.
        viewModel.getPolitica()

        // The device is posted only when a new FCM token is stored; the replaced one falls back to
        // an empty string.
        CustomFCMTokenManager.getNewToken()?.let {
            viewModel.postDispositivo(DispositivoRequest().apply {
                token = it
                tokenAnterior = CustomFCMTokenManager.getOldToken() ?: ""
                sistemaOperativo = "Android"
            })
        }
    }

    /**
     * Public, so it can be called from outside this class; the reports replace whatever is shown
     * in the same container.
     */
    fun showReports(idVehiculo: String) {
        showFragment(ReportesFragment(idVehiculo))
    }

    private fun showFragment(fragment: Fragment) {
        // No back-stack entry is added, so Back leaves the activity instead of returning to the
        // previous tab.
        supportFragmentManager.beginTransaction().replace(R.id.flContainer, fragment).commit()
    }

    private fun salir() {
        // An empty token is sent when no session token is stored; the screen changes only once
        // getSalirLiveData emits.
        viewModel.postTokenSalir(TokenSalirRequest().apply {
            token = CustomTokenManager.getToken()?.result ?: ""
            sistemaOperativo = "Android"
        })
    }

    override fun onAceptarPoliticasClicked(idPolitica: Long) {
        viewModel.postPolitica(PoliticaRequest(idPolitica))
    }

    override fun onRechazarPoliticasClicked() {
        salir()
    }
}
