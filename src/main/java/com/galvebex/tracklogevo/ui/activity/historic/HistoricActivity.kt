/*
 * Shows one vehicle's recorded positions for a chosen day and time range as markers and a dashed
 * line on a Google map. onCreate registers two LiveData observers on the view model and then asks
 * for the vehicle list. When that list arrives, the search field is filled, the vehicle named by
 * the "idVehiculo" extra is selected, and getData is called. getData posts a history request only
 * when both the map and a selected vehicle exist. The reply replaces the shared position list, and
 * setupMarkers redraws the map from it; the info window adapter later reads that same list, using
 * each marker's tag as the index.
 */
package com.galvebex.tracklogevo.ui.activity.historic

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.InputType
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders

import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.request.historial.HistorialRequest
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponse
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponseData
import com.galvebex.tracklogevo.ui.dialog_fragment.loading.LoadingDialogManager
import com.galvebex.tracklogevo.ui.fragment.map.adapter.VehicleAutocompleteAdapter
import com.galvebex.tracklogevo.util.BitmapHelper
import com.galvebex.tracklogevo.util.CustomDateFormatter
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PatternItem
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

import java.text.SimpleDateFormat
import java.util.Calendar

class HistoricActivity : AppCompatActivity(), OnMapReadyCallback {
    private var mMap: GoogleMap? = null
    /**
     * Positions from the last accepted reply. Marker tags are indexes into this list, so it is
     * only replaced just before setupMarkers rebuilds every marker.
     */
    private val list: MutableList<VehiculoResponseData?> = mutableListOf()
    private val listPlacas: MutableList<VehiculoResponseData> = mutableListOf()
    /**
     * Markers currently on the map. Each one is removed, and the list is cleared, at the start of
     * setupMarkers.
     */
    private var mMarkers: MutableList<Marker> = mutableListOf()
    /**
     * Set from the intent extra and used once, when the vehicle list arrives, to preselect a
     * vehicle.
     */
    private var mIdVehiculo: String? = null
    private var mYear = 0
    /**
     * Zero-based like Calendar.MONTH and DatePickerDialog, so one is added wherever it is
     * formatted; month index 2 is shown and sent as "03".
     */
    private var mMonth = 0
    private var mDay = 0
    private var mPolyline: Polyline? = null
    /**
     * The selected vehicle. getData sends nothing while this is null.
     */
    private var mVehicle: VehiculoResponseData? = null
    private lateinit var viewModel: HistoricViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_historic)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        val mapFragment =
            supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
        viewModel = ViewModelProviders.of(this).get(
            HistoricViewModel::class.java
        )
        // A null reply leaves the map as it is. The loading dialog is dismissed in every case,
        // including this one.
        viewModel.liveData.observe(this, { response: VehiculoResponse? ->
            LoadingDialogManager.mSharedInstance.dismissLoadingDialog()
            response?.let {
                // A reply of 1501 positions only shows the toast and keeps the previous markers; a
                // reply of 1500 is drawn.
                if (it.result.size > 1500) {
                    Toast.makeText(
                        this,
                        "Máximo 1500 posiciones",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    list.clear()
                    list.addAll(it.result)
                    setupMarkers()
                }
            }
        })
        // Runs after getVehiculos at the end of onCreate. It rebuilds the autocomplete adapter
        // from a fresh copy of the vehicle list.
        viewModel.vehiclesLiveData.observe(this, { response: VehiculoResponse? ->
            LoadingDialogManager.mSharedInstance.dismissLoadingDialog()
            response?.let { vehiculosResponse ->
                listPlacas.clear()
                listPlacas.addAll(vehiculosResponse.result)
                val adapter = VehicleAutocompleteAdapter(
                    this,
                    R.layout.row_autocomplete_vehicle,
                    listPlacas
                )
                findViewById<AppCompatAutoCompleteTextView>(R.id.acSearch).setAdapter(adapter)
                // With a threshold of 1, suggestions appear after one typed character.
                findViewById<AppCompatAutoCompleteTextView>(R.id.acSearch).threshold = 1
                findViewById<AppCompatAutoCompleteTextView>(R.id.acSearch).setOnItemClickListener { parent, view, position, id ->
                    mVehicle = parent.adapter.getItem(
                        position
                    ) as VehiculoResponseData
                    // Raise the threshold so setting the text doesn't open the suggestions
                    findViewById<AppCompatAutoCompleteTextView>(R.id.acSearch).threshold = Int.MAX_VALUE
                    findViewById<AppCompatAutoCompleteTextView>(R.id.acSearch).setText(
                        mVehicle?.placa
                    )
                    findViewById<AppCompatAutoCompleteTextView>(R.id.acSearch).threshold = 1
                    // Choosing a vehicle immediately reloads its history with the current date and
                    // time fields.
                    getData()
                }
                // The intent id is compared ignoring case, and the first match wins. If nothing
                // matches, mVehicle keeps its value and the getData call below sends nothing while
                // it is null.
                for (vehiculoResponseData in vehiculosResponse.result) {
                    if (vehiculoResponseData.idVehiculo.equals(
                            mIdVehiculo,
                            ignoreCase = true
                        )
                    ) {
                        mVehicle = vehiculoResponseData
                        findViewById<AppCompatAutoCompleteTextView>(R.id.acSearch).threshold =
                            Int.MAX_VALUE
                        findViewById<AppCompatAutoCompleteTextView>(R.id.acSearch).setText(
                            mVehicle?.placa
                        )
                        findViewById<AppCompatAutoCompleteTextView>(R.id.acSearch).threshold = 1
                        break
                    }
                }
                // Called whether or not a match was found. It does nothing until onMapReady has
                // stored the map.
                getData()
            }
        })
        if (intent != null) {
            if (intent.extras != null) {
                if (intent.extras!!.containsKey("idVehiculo")) {
                    mIdVehiculo = intent.getStringExtra("idVehiculo")
                }
            }
        }
        // The picker opens on the date last chosen. Confirming a date stores it, updates the label
        // and reloads the history.
        findViewById<LinearLayout>(R.id.rlFecha).setOnClickListener { v: View? ->
            val datePickerDialog = DatePickerDialog(
                this,
                { _, year, monthOfYear, dayOfMonth ->
                    mYear = year
                    mMonth = monthOfYear
                    mDay = dayOfMonth
                    // Shown as day/month/year. Day 5 with month index 2 becomes "05/03/" followed
                    // by the four-digit year.
                    findViewById<AppCompatTextView>(R.id.tvFecha).text = String.format(
                        "%02d/%02d/%4d", mDay, mMonth + 1,
                        mYear
                    )
                    getData()
                }, mYear, mMonth, mDay
            )
            datePickerDialog.show()
        }
        // The date starts as today. The click listener above reads these fields only when it runs,
        // so setting them afterwards is enough.
        val cal = Calendar.getInstance()
        mYear = cal[Calendar.YEAR]
        mMonth = cal[Calendar.MONTH]
        mDay = cal[Calendar.DAY_OF_MONTH]
        findViewById<AppCompatTextView>(R.id.tvFecha).text = String.format(
            "%02d/%02d/%4d", mDay, mMonth + 1,
            mYear
        )
        // TYPE_NULL stops text input, so the field only ever holds what the time picker writes.
        findViewById<AppCompatEditText>(R.id.etFechaInicio).inputType = InputType.TYPE_NULL
        // The picker opens when the field gains focus, not on every tap. While the field keeps
        // focus, tapping it again does not fire this listener.
        findViewById<AppCompatEditText>(R.id.etFechaInicio).onFocusChangeListener =
            View.OnFocusChangeListener { view: View, hasFocus: Boolean ->
                if (hasFocus) {
                    if (view.isEnabled) {
                        val imm = getSystemService(
                            INPUT_METHOD_SERVICE
                        ) as InputMethodManager
                        imm.hideSoftInputFromWindow(view.windowToken, 0)
                        // The picker always starts at the current time, not at the time already in
                        // the field.
                        val cal = Calendar.getInstance()
                        val timeSetListener = TimePickerDialog.OnTimeSetListener { timePicker: TimePicker?, hour: Int, minute: Int ->
                            val sdf = SimpleDateFormat("HH:mm:00")
                            cal[Calendar.HOUR_OF_DAY] = hour
                            cal[Calendar.MINUTE] = minute
                            findViewById<AppCompatEditText>(R.id.etFechaInicio).setText(
                                sdf.format(cal.time)
                            )
                            getData()
                        }
                        val dialog = TimePickerDialog(
                            this,
                            timeSetListener,
                            cal[Calendar.HOUR_OF_DAY],
                            cal[Calendar.MINUTE],
                            true
                        )
                        dialog.show()
                    }
                }
            }
        findViewById<AppCompatEditText>(R.id.etFechaFin).inputType = InputType.TYPE_NULL
        // Same as the start field. Here, losing focus or being disabled also clears focus
        // explicitly.
        findViewById<AppCompatEditText>(R.id.etFechaFin).onFocusChangeListener =
            View.OnFocusChangeListener { view: View, hasFocus: Boolean ->
                if (hasFocus && view.isEnabled) {
                    val imm = getSystemService(
                        INPUT_METHOD_SERVICE
                    ) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                    val cal = Calendar.getInstance()
                    val timeSetListener = TimePickerDialog.OnTimeSetListener { timePicker: TimePicker?, hour: Int, minute: Int ->
                        val sdf = SimpleDateFormat("HH:mm:00")
                        cal[Calendar.HOUR_OF_DAY] = hour
                        cal[Calendar.MINUTE] = minute
                        findViewById<AppCompatEditText>(R.id.etFechaFin).setText(
                            sdf.format(cal.time)
                        )
                        getData()
                    }
                    val dialog = TimePickerDialog(
                        this,
                        timeSetListener,
                        cal[Calendar.HOUR_OF_DAY],
                        cal[Calendar.MINUTE],
                        true
                    )
                    dialog.show()
                } else {
                    findViewById<AppCompatEditText>(R.id.etFechaFin).clearFocus()
                }
            }
        // The default range runs from 00:00:00 to the current hour and minute, with seconds
        // written as 00.
        val calInicio = Calendar.getInstance()
        val sdf = SimpleDateFormat("HH:mm:00")
        calInicio[Calendar.HOUR_OF_DAY] = 0
        calInicio[Calendar.MINUTE] = 0
        findViewById<AppCompatEditText>(R.id.etFechaInicio).setText(sdf.format(calInicio.time))
        val calFin = Calendar.getInstance()
        findViewById<AppCompatEditText>(R.id.etFechaFin).setText(sdf.format(calFin.time))
        // Does nothing before onMapReady has stored the map.
        findViewById<AppCompatImageView>(R.id.ivTraffic).setOnClickListener { view: View? ->
            if (mMap != null) mMap!!.isTrafficEnabled = !mMap!!.isTrafficEnabled
        }
        // Switches between normal and hybrid. The icon is swapped to show the mode the next tap
        // will switch to.
        findViewById<AppCompatImageView>(R.id.ivMapType).setOnClickListener { view: View? ->
            if (mMap != null) {
                if (mMap!!.mapType == GoogleMap.MAP_TYPE_NORMAL) {
                    mMap!!.mapType = GoogleMap.MAP_TYPE_HYBRID
                    findViewById<AppCompatImageView>(R.id.ivMapType).setImageResource(
                        R.drawable.img_mapa_mapa
                    )
                } else {
                    mMap!!.mapType = GoogleMap.MAP_TYPE_NORMAL
                    findViewById<AppCompatImageView>(R.id.ivMapType).setImageResource(
                        R.drawable.img_mapa_satelital
                    )
                }
            }
        }
        // Starts the chain: the vehicles observer selects a vehicle and calls getData.
        viewModel.getVehiculos()
    }

    /**
     * The toolbar's up arrow closes this screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The map and the vehicle list can arrive in either order, so getData runs here as well as in
     * the vehicles observer. Whichever comes second triggers the request.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        if (mMap?.uiSettings != null) mMap!!.uiSettings.isRotateGesturesEnabled = false
        if (mMap != null) {
            mMap!!.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
                override fun getInfoWindow(marker: Marker?): View? {
                    // The tag is the position's index in list, set in setupMarkers.
                    val position = marker?.tag as Int
                    val item = list[position]
                    val viewInfo = layoutInflater.inflate(R.layout.info_window, null)
                    val tvPlaca = viewInfo.findViewById<TextView>(R.id.tvPlaca)
                    val tvDriver = viewInfo.findViewById<TextView>(R.id.tvConductor)
                    val tvDate = viewInfo.findViewById<TextView>(R.id.tvFecha)
                    val tvLocation = viewInfo.findViewById<TextView>(R.id.tvUbicacion)
                    val tvSpeed = viewInfo.findViewById<TextView>(R.id.tvVelocidad)
                    val tvEvent = viewInfo.findViewById<TextView>(R.id.tvEvento)
                    val tvState = viewInfo.findViewById<TextView>(R.id.tvMotor)
                    tvPlaca.text = item!!.placa
                    tvDriver.text = item.conductor
                    tvDate.text = CustomDateFormatter.formatDate(item.fecha)
                    tvLocation.text = item.ubicacion
                    tvSpeed.text = item.velocidad
                    tvEvent.text = item.evento
                    // Only the second space-separated word of the trimmed motor text is shown, or
                    // the whole of a single word.
                    tvState.text = item.motor?.trim()?.split(" ")?.let { it.getOrNull(1) ?: it[0] }
                    return viewInfo
                }

                // getInfoWindow always returns a full view, so this default-contents hook returns
                // null.
                override fun getInfoContents(marker: Marker): View? {
                    return null
                }
            })
        }
        getData()
    }

    /**
     * Needs both the map and a selected vehicle. The loading dialog shown here is dismissed by the
     * liveData observer when the reply arrives.
     */
    fun getData() {
        if (mMap != null) {
            if (mVehicle != null) {
                LoadingDialogManager.mSharedInstance.showLoadingDialog(
                    supportFragmentManager
                )
                val request = HistorialRequest()
                // Sent as year-month-day. Day 9 with month index 0 becomes the year followed by
                // "-01-09".
                request.fecha = String.format("%4d-%02d-%02d", mYear, mMonth + 1, mDay)
                request.idVehiculo = mVehicle!!.idVehiculo
                // Both times are sent as the fields' text, which is always in the HH:mm:00 form.
                request.horaInicio = findViewById<AppCompatEditText>(R.id.etFechaInicio).text.toString()
                request.horaFin = findViewById<AppCompatEditText>(R.id.etFechaFin).text.toString()
                viewModel.postHistorial(request)
            }
        }
    }

    /**
     * Clears the previous route, then draws a marker per position plus one connecting line. The
     * camera ends on the last position.
     */
    private fun setupMarkers() {
        if (mPolyline != null) {
            mPolyline!!.remove()
        }
        for (marker in mMarkers) {
            marker.remove()
        }
        mMarkers.clear()
        // A 5-pixel, non-clickable line in the app's blue. Points are added in list order.
        val options = PolylineOptions().width(5f).clickable(false)
            .color(ContextCompat.getColor(this, R.color.tracklogBlue))
        for ((i, item) in list.withIndex()) {
            var marker: Marker? = null
            var resId = R.drawable.img_truck_marker
            var isRunning = true
            // Only the first space-separated word of the speed is checked. "0 km/h" gives "0" and
            // the orange stopped icon; a null speed gives "", which keeps the running icon.
            val velocidad = item!!.velocidad?.split(" ")?.get(0) ?: ""
            if (velocidad.equals("0", ignoreCase = true)) {
                resId = R.drawable.img_truck_marker_orange
                isRunning = false
            }
            // The first and last positions take the green and red icons whatever their speed. With
            // a single position only the green one applies, because of the else-if.
            if (i == 0) {
                resId = R.drawable.img_marker_green_new
                isRunning = false
            } else if (i == list.size - 1) {
                resId = R.drawable.img_marker_red_new
                isRunning = false
            }
            val latLng = LatLng(item.latitud, item.longitud)
            options.add(latLng)
            if (mMap != null) {
                val properties = MarkerOptions()
                    .position(latLng)
                    .title(item.placa)
                    .snippet(item.conductor)
                // A null orientation is passed as an empty string.
                val orientacion = item.orientacion ?: ""
                marker = mMap!!.addMarker(
                    properties.icon(
                        BitmapDescriptorFactory.fromBitmap(
                            BitmapHelper.createCustomMarkerWithoutPlaque(
                                this,
                                resId,
                                orientacion,
                                isRunning
                            )
                        )
                    )
                )
            }
            // The tag lets the info window find this position. The 0.5, 1 anchor puts the icon's
            // bottom centre on the coordinate.
            if (marker != null) marker.tag = i
            if (marker != null) marker.setAnchor(0.5f, 1f)
            mMarkers.add(marker!!)
        }
        // Drawn as a repeating 20-pixel gap followed by a 30-pixel dash.
        mPolyline = if (mMap != null) mMap!!.addPolyline(options) else null
        val pattern: List<PatternItem> = arrayListOf(Gap(20f), Dash(30f))
        if (mPolyline != null) mPolyline!!.pattern = pattern
        // An empty reply clears the map but leaves the camera where it is. Otherwise the camera
        // moves to the last position at zoom 14.
        if (list.size > 0) {
            val item = list[list.size - 1]
            val latLng = LatLng(item!!.latitud, item.longitud)
            if (mMap != null) mMap!!.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    latLng,
                    14f
                )
            )
        }
    }
}
