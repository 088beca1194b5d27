/*
 * Shows one vehicle's latest reported position as a marker on a Google map, fills in its details
 * and events, and offers route history, contacts, a phone call and an occurrence dialog. onCreate
 * reads the vehicle id, starts loading the map and asks the view model for the current position.
 * The position arrives through LiveData and the map through onMapReady, in either order. Both
 * paths call setupData, which returns early without data and reaches the map only through safe
 * calls, so the marker is drawn once both have arrived.
 */
package com.galvebex.tracklogevo.ui.activity.liveview

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.request.historial.HistorialRequest
import com.galvebex.tracklogevo.network.response.posicion.PosicionResponse
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponseData
import com.galvebex.tracklogevo.ui.activity.contacts.ContactsActivity
import com.galvebex.tracklogevo.ui.activity.historic.HistoricActivity
import com.galvebex.tracklogevo.ui.dialog_fragment.loading.LoadingDialogManager
import com.galvebex.tracklogevo.ui.dialog_fragment.ocurrencia.OcurrenciaDialogFragment
import com.galvebex.tracklogevo.util.BitmapHelper
import com.galvebex.tracklogevo.util.CustomDateFormatter
import com.galvebex.tracklogevo.util.CustomPreferences
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import kotlinx.android.synthetic.main.activity_liveview.*

class LiveviewActivity : AppCompatActivity(), OnMapReadyCallback {

    // Latest vehicle record from the position response; null until the first non-null response,
    // and setupData does nothing while it is null.
    private var mVehiculo: VehiculoResponseData? = null

    // onCreate forces this non-null with !! when building the request, so starting the screen
    // without an id throws there.
    private var mIdVehiculo: String? = null

    // Null until onMapReady; every use goes through a safe call, so taps and redraws before the
    // map loads skip the map work.
    private var mMap: GoogleMap? = null

    // The single vehicle marker; setupData removes the old one before adding a new one so redraws
    // never stack markers.
    private var mMarker: Marker? = null

    // True labels the marker with the plate, false with the alias.
    private var mShowPlate: Boolean = true

    private lateinit var viewModel: LiveviewViewModel

    private var lastLocation: Location? = null

    private lateinit var fusedLocationClient: FusedLocationProviderClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_liveview)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        // Intent extras take precedence; the saved state is read only when the intent carries no
        // extras at all.
        val bundle = intent?.extras
        if (bundle != null) {
            mIdVehiculo = bundle.getString("idVehiculo")
        } else savedInstanceState?.let { mIdVehiculo = it.getString("idVehiculo") }

        viewModel = ViewModelProviders.of(this).get(LiveviewViewModel::class.java)
        // The loading dialog is dismissed on every emission, but only a non-null response replaces
        // mVehiculo and redraws.
        viewModel.liveData.observe(this, Observer<PosicionResponse> { response ->

            LoadingDialogManager.mSharedInstance.dismissLoadingDialog()
            response?.let {
                mVehiculo = it.result
                setupData()
            }

        })

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // The safe call means no listener is set if the bottom layout lacks this row.
        llBottom.findViewById<LinearLayout>(R.id.llRoutes)?.let {
            it.setOnClickListener {
                val intent = Intent(this, HistoricActivity::class.java)
                intent.putExtra("idVehiculo", mIdVehiculo)
                startActivity(intent)
            }
        }

        llBottom.findViewById<LinearLayout>(R.id.llContacts)?.let {
            it.setOnClickListener {
                startActivity(Intent(this, ContactsActivity::class.java))
            }
        }

        ivTraffic.setOnClickListener {
            mMap?.let {
                it.isTrafficEnabled = !it.isTrafficEnabled
            }
        }

        // Each tap flips between normal and hybrid and swaps the button icon; any map type other
        // than normal is treated as hybrid and goes back to normal.
        ivMapType.setOnClickListener {
            mMap?.let {
                if (it.mapType == GoogleMap.MAP_TYPE_NORMAL) {
                    it.mapType = GoogleMap.MAP_TYPE_HYBRID
                    ivMapType.setImageResource(R.drawable.img_mapa_mapa)
                } else {
                    it.mapType = GoogleMap.MAP_TYPE_NORMAL
                    ivMapType.setImageResource(R.drawable.img_mapa_satelital)
                }
            }
        }

        // Redraws with the other label; before data arrives, setupData returns and only the flag
        // changes.
        ivChange.setOnClickListener {
            mShowPlate = !mShowPlate
            setupData()
        }

        // The request is sent after the observer is registered, so its response reaches the
        // handler above.
        val request = HistorialRequest()
        request.idVehiculo = mIdVehiculo!!

        viewModel.postPosicionActual(request)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    // Only the first grant result is checked; a denial does nothing further.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == CustomPreferences.LOCATION_PERMISSION_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                setUpMap()
            }
        } else if (requestCode == 2) {
            // The call-phone grant places the call that the tap asked for.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) rlPhone.performClick()
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    // Without fine location permission it asks and returns; a grant comes back through
    // onRequestPermissionsResult, which calls this again to enable the my-location layer.
    private fun setUpMap() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), CustomPreferences.LOCATION_PERMISSION_REQUEST_CODE)
            return
        }

        mMap?.isMyLocationEnabled = true
    }

    private fun setupData() {

        if (mVehiculo == null)
            return

        tvPlaca.text = mVehiculo!!.placa
        tvConductor.text = mVehiculo!!.conductor
        tvFecha.text = CustomDateFormatter.formatDate(mVehiculo!!.fecha)
        tvUbicacion.text = mVehiculo!!.ubicacion
        tvVelocidad.text = mVehiculo!!.velocidad
        tvEvento.text = mVehiculo!!.evento
        // With a null motor the size falls back to 0 and the else branch sets null text; "Motor
        // ON" splits into two pieces and shows "ON", while "ON" shows "ON".
        if ((mVehiculo!!.motor?.trim()?.split(" ")?.size ?: 0) > 1) {
            tvMotor.text = mVehiculo!!.motor!!.trim().split(" ")[1]
        } else {
            tvMotor.text = mVehiculo!!.motor?.trim()
        }

        var resId = R.drawable.img_truck_marker
        // Speed is the first space-separated token, so "45 km/h" gives "45"; a null speed gives an
        // empty string, which counts as moving, and so does "0.0".
        val velocidad = mVehiculo!!.velocidad?.split(" ")?.get(0) ?: ""
        // A speed of zero marks the vehicle as stopped
        val moving: Boolean
        if (velocidad.equals("0", true)) {
            resId = R.drawable.img_truck_marker_orange
            moving = false
        } else {
            resId = R.drawable.img_truck_marker
            moving = true
        }
        val text = if (mShowPlate) mVehiculo!!.placa else mVehiculo!!.alias

        mMarker?.remove()
        // The anchor set below centres the icon on the coordinate instead of its default
        // bottom-centre point.
        mMarker = mMap?.addMarker(MarkerOptions().position(LatLng(mVehiculo!!.latitud, mVehiculo!!.longitud))
                .icon(BitmapDescriptorFactory.fromBitmap(
                    BitmapHelper.createCustomMarker(this,
                        resId, text, mVehiculo!!.orientacion ?: "",
                        moving)
                ))
            )

        mMarker?.setAnchor(0.5f, 0.5f)
        mMarker?.tag = mVehiculo!!.idVehiculo

        // The camera recentres at zoom 14 on every call, including label toggles and each
        // response.
        mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(
                LatLng(mVehiculo!!.latitud, mVehiculo!!.longitud), 14f))

        // Missing values and units show as "-"; missing fuel gallons show as 0.00.
        if (mVehiculo!!.detalle != null) {
            val dato = mVehiculo!!.detalle!!
            tvOdometro.text = "${dato.valorOdometro ?: "-"} ${dato.unidadOdometro ?: "-"}"
            tvHorometro.text = "${dato.valorHorometro ?: "-"} ${dato.unidadHorometro ?: "-"}"
            tvCombustible.text = "${String.format("%.2f ",dato.valorCombustibleGalones?.toDouble() ?: 0.0)}${dato.unidadCombustibleGalones ?: "-"} ${dato.valorCombutibleNivel} "
            tvRefrigerante.text = "${dato.valorRefrigerante ?: "-"} ${dato.unidadRefrigerante ?: "-"}"
            tvRPM.text = "${dato.valorRPM ?: "-"} ${dato.unidadRPM ?: "-"}"
            tvTurbo.text = "${dato.valorPresionTurbo ?: "-"} ${dato.unidadPresionTurbo ?: "-"}"
        }

        // Sorts the record's own list in place, descending by event text rather than by date, then
        // rebuilds the rows from scratch so repeated calls don't duplicate them.
        mVehiculo!!.eventos?.let {
            if (it.size > 1)
                it.sortByDescending { it.evento }

            llEventos.removeAllViews()

            val inflater: LayoutInflater = LayoutInflater.from(this)

            it.forEach {

                val view = inflater.inflate(R.layout.row_liveview_evento, llEventos, false)
                view.findViewById<AppCompatTextView>(R.id.tvEvento).text = it.evento
                view.findViewById<AppCompatTextView>(R.id.tvFecha).text = CustomDateFormatter.formatDate(it.fecha)
                llEventos.addView(view)
            }
        }

        // The listener is replaced on every call and reads mVehiculo at tap time; request code 2
        // here is the one onRequestPermissionsResult matches to replay the tap.
        rlPhone.setOnClickListener {
            val telefono = mVehiculo?.telefono
            telefono?.let {
                val dialIntent = Intent(Intent.ACTION_CALL)
                dialIntent.data = Uri.parse("tel:$it")
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                    == PackageManager.PERMISSION_GRANTED) {
                    startActivity(dialIntent)
                } else {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), 2)
                }
            }?: Toast.makeText(this, "No cuenta con un asesor asignado", Toast.LENGTH_SHORT).show()
        }

        // The dialog receives the record current at tap time, which may be null before any
        // response.
        rlAlert.setOnClickListener {
            val infoDialog = OcurrenciaDialogFragment()
            infoDialog.mVehiculo = mVehiculo
            infoDialog.show(supportFragmentManager, infoDialog.javaClass.name)
        }
    }

    // Rotation is disabled, location permission is checked, then any data that arrived before the
    // map is drawn.
    override fun onMapReady(googleMap: GoogleMap?) {
        mMap = googleMap

        googleMap?.let {
            it.uiSettings?.isRotateGesturesEnabled = false
        }

        setUpMap()

        setupData()
    }
}
