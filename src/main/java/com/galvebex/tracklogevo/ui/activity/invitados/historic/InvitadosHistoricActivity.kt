/*
 * Shows a vehicle's recorded positions on a Google map for a guest whose access is limited to a
 * start and an end date-time, both passed in the launching intent. onCreate reads that window and
 * the vehicle list from the intent extras and parses both bounds into numeric fields. It wires a
 * date picker and two time pickers whose choices are checked against the window. An accepted
 * change, a vehicle pick and map readiness each call getData, which posts a request through the
 * view model only when both the map and a vehicle are set. The view model's live data then
 * replaces the position list, setupMarkers redraws the markers and a dashed line, and the info
 * window adapter finds each marker's position through the index stored in its tag.
 */
package com.galvebex.tracklogevo.ui.activity.invitados.historic

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.DatePicker
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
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
import com.squareup.moshi.Moshi
import kotlinx.android.synthetic.main.activity_historic.*
import java.text.SimpleDateFormat
import java.util.Calendar

class InvitadosHistoricActivity : AppCompatActivity(), OnMapReadyCallback {

    /**
     * Stays null until onMapReady runs; getData, setupMarkers and the traffic toggle all check it
     * first.
     */
    private var mMap: GoogleMap? = null

    private lateinit var viewModel: InvitadosViewModel

    /**
     * The positions currently drawn; each marker's tag is an index into this list, so the list is
     * only replaced right before setupMarkers redraws.
     */
    private var list: MutableList<VehiculoResponseData> = mutableListOf()
    /**
     * Vehicles decoded from the "unidades" extra; they back the autocomplete field and the
     * preselection of the vehicle named in the intent.
     */
    private var listPlacas: MutableList<VehiculoResponseData> = mutableListOf()
    /**
     * The vehicle whose history is requested; while it is null getData sends nothing.
     */
    private var mVehicle: VehiculoResponseData? = null

    private var mPolyline: Polyline? = null
    private var mMarkers: MutableList<Marker> = mutableListOf()

    /**
     * The day being viewed, with the month counted from 0 as DatePickerDialog gives it; 1 is added
     * only when it is formatted.
     */
    var mDay = 0
    var mMonth = 0
    var mYear = 0

    /**
     * Bounds of the access window, parsed once in onCreate; months counted from 0 like mMonth.
     */
    var mMonthInicio = 0
    var mDayInicio = 0
    var mYearInicio = 0
    var mHourInicio = 0
    var mMinuteInicio = 0
    var mMonthFin = 0
    var mDayFin = 0
    var mYearFin = 0
    var mHourFin = 0
    var mMinuteFin = 0

    private var mIdVehiculo: String? = null
    /**
     * Read by fixed character positions: year at 0-4, month at 5-7, day at 8-10, hour at 11-13 and
     * minute at 14-16.
     */
    private var mFechaInicio = ""
    private var mFechaFin = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_historic)

        setSupportActionBar(toolbar)
        supportActionBar!!.title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        viewModel = ViewModelProviders.of(this).get(InvitadosViewModel::class.java)
        // Each response dismisses the loading dialog. More than 1500 positions are rejected with a
        // toast and the markers already drawn stay. Otherwise the list is replaced and redrawn. A
        // null response only dismisses the dialog.
        viewModel.liveData.observe(this, Observer<VehiculoResponse> { response ->
            LoadingDialogManager.mSharedInstance.dismissLoadingDialog()
            if (response != null) {
                if (response.result.size > 1500) {
                    Toast.makeText(this@InvitadosHistoricActivity, "Máximo 1500 posiciones", Toast.LENGTH_SHORT).show()
                } else {
                    list.clear()
                    list.addAll(response.result)
                    setupMarkers()
                }
            }
        })

        if (intent != null) {
            if (intent.extras != null) {
                // The window, the vehicle id and the vehicle list are read only when the extras
                // hold an "idVehiculo" key.
                if (intent.extras!!.containsKey("idVehiculo")) {
                    mFechaInicio = intent.extras!!.getString("fechaInicio")!!
                    mFechaFin = intent.extras!!.getString("fechaFin")!!
                    mIdVehiculo = intent.getStringExtra("idVehiculo")

                    listPlacas.clear()

                    // Each entry of "unidades" is one vehicle as a JSON string, decoded with
                    // Moshi; a missing list leaves the autocomplete empty.
                    val moshi = Moshi.Builder().build()
                    val jsonAdapter = moshi.adapter(VehiculoResponseData::class.java)
                    val lista = intent.getStringArrayListExtra("unidades") ?: ArrayList()
                    for (unidad in lista) {
                        listPlacas.add(jsonAdapter.fromJson(unidad)!!)
                    }

                    val adapter = VehicleAutocompleteAdapter(this, R.layout.row_autocomplete_vehicle, listPlacas)
                    acSearch.setAdapter(adapter)
                    acSearch.threshold = 1
                    acSearch.onItemClickListener = object : AdapterView.OnItemClickListener {
                        override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                            // A picked vehicle replaces the current one and its history for the
                            // viewed day and times is fetched at once.
                            mVehicle = parent.adapter.getItem(position) as VehiculoResponseData
                            // Raising the threshold while setting the plate keeps setText from
                            // filtering and opening the dropdown; typing filters again from 1
                            // character once it is restored.
                            acSearch.threshold = Int.MAX_VALUE
                            acSearch.setText(mVehicle?.placa)
                            acSearch.threshold = 1
                            getData()
                        }

                    }

                    // Preselects the first vehicle whose idVehiculo matches the intent's id,
                    // ignoring case; without a match mVehicle stays null and nothing is fetched
                    // until the user picks one.
                    for (unidad in listPlacas) {
                        if (unidad.idVehiculo.equals(mIdVehiculo, true)) {
                            mVehicle = unidad
                            acSearch.threshold = Int.MAX_VALUE
                            acSearch.setText(mVehicle?.placa)
                            acSearch.threshold = 1

                            break
                        }
                    }

                    // Sends nothing while the map is not yet ready; onMapReady calls getData again
                    // once it is.
                    getData()
                }
            }
        }

        rlFecha.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The picker opens on the day currently viewed.
                val datePickerDialog = DatePickerDialog(
                    this@InvitadosHistoricActivity,
                    object : DatePickerDialog.OnDateSetListener {
                        override fun onDateSet(picker: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                            // The chosen day must lie between the start day and the end day,
                            // compared as whole dates.
                            val fecha = fechaHora(year, month, dayOfMonth, 0, 0)
                            if (fecha < fechaHora(mYearInicio, mMonthInicio, mDayInicio, 0, 0) ||
                                fecha > fechaHora(mYearFin, mMonthFin, mDayFin, 0, 0)
                            ) {
                                Toast.makeText(
                                    this@InvitadosHistoricActivity,
                                    "Debe ingresar una fecha válida en el rango permitido",
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                // Another day gets the part of the window that falls on it.
                                val otroDia = year != mYear || month != mMonth || dayOfMonth != mDay
                                mYear = year
                                mMonth = month
                                mDay = dayOfMonth
                                if (otroDia) horasDelDia()

                                // Shown as day/month/year with the month turned back to 1-based,
                                // e.g. month 0 day 5 shows "05/01/…".
                                tvFecha.text = "%02d/%02d/%4d".format(mDay, (mMonth + 1), mYear)

                                getData()
                            }
                        }

                    },
                    mYear,
                    mMonth,
                    mDay
                )

                datePickerDialog.show()
            }
        })

        // Parsed after the listeners are set but before horasDelDia below, which needs these
        // bounds; a picker can only open after onCreate returns.
        mYearInicio = mFechaInicio.substring(0, 4).toInt()
        mMonthInicio = mFechaInicio.substring(5, 7).toInt() - 1
        mDayInicio = mFechaInicio.substring(8, 10).toInt()
        mHourInicio = mFechaInicio.substring(11, 13).toInt()
        mMinuteInicio = mFechaInicio.substring(14, 16).toInt()

        mYearFin = mFechaFin.substring(0, 4).toInt()
        mMonthFin = mFechaFin.substring(5, 7).toInt() - 1
        mDayFin = mFechaFin.substring(8, 10).toInt()
        mHourFin = mFechaFin.substring(11, 13).toInt()
        mMinuteFin = mFechaFin.substring(14, 16).toInt()

        // The first day of the window is the one viewed at start.
        mYear = mFechaInicio.substring(0, 4).toInt()
        mMonth = mFechaInicio.substring(5, 7).toInt() - 1
        mDay = mFechaInicio.substring(8, 10).toInt()

        tvFecha.text = "%02d/%02d/%4d".format(mDay, (mMonth + 1), mYear)

        // TYPE_NULL keeps the keyboard from typing into the field; the time is set only through
        // the picker opened when the field gains focus.
        etFechaInicio.inputType = InputType.TYPE_NULL
        etFechaInicio.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                if (!hasFocus) {
                    return
                }

                // A disabled field opens no picker.
                if (!view!!.isEnabled) {
                    return
                }

                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)

                // The picker starts at the device's current time, not at the time already in the
                // field.
                val mcurrentTime = Calendar.getInstance()
                val mTimePicker = TimePickerDialog(this@InvitadosHistoricActivity,
                    object : TimePickerDialog.OnTimeSetListener {
                        override fun onTimeSet(picker: TimePicker?, hourOfDay: Int, minute: Int) {
                            // A start time is accepted on any day of the window, only inside it,
                            // compared as whole date-times.
                            if (fueraDeVentana(hourOfDay, minute)) {
                                Toast.makeText(
                                    this@InvitadosHistoricActivity,
                                    "Debe ingresar una hora válida en el rango permitido",
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                // Seconds are always written as 00, e.g. 8:05 becomes "08:05:00";
                                // getData sends this text as it stands.
                                val formatter = SimpleDateFormat("HH:mm:00")
                                mcurrentTime.set(Calendar.HOUR_OF_DAY, hourOfDay)
                                mcurrentTime.set(Calendar.MINUTE, minute)
                                etFechaInicio.setText(formatter.format(mcurrentTime.time))
                                getData()
                            }
                        }
                    },
                    mcurrentTime[Calendar.HOUR_OF_DAY],
                    mcurrentTime[Calendar.MINUTE],
                    true
                )
                mTimePicker.show()
            }
        }

        etFechaFin.inputType = InputType.TYPE_NULL
        etFechaFin.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                if (!hasFocus) {
                    // Focus is given up when lost or when the field is disabled.
                    etFechaFin.clearFocus()
                    return
                }

                if (!view!!.isEnabled) {
                    etFechaFin.clearFocus()
                    return
                }

                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)

                val mcurrentTime = Calendar.getInstance()
                val mTimePicker = TimePickerDialog(this@InvitadosHistoricActivity,
                    object : TimePickerDialog.OnTimeSetListener {
                        override fun onTimeSet(picker: TimePicker?, hourOfDay: Int, minute: Int) {
                            // An end time is accepted on any day of the window, only inside it,
                            // so never after the end of access.
                            if (fueraDeVentana(hourOfDay, minute)) {
                                Toast.makeText(
                                    this@InvitadosHistoricActivity,
                                    "Debe ingresar una hora válida en el rango permitido",
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                // Same format as the start field, so both times reach the request
                                // in the same form.
                                val formatter = SimpleDateFormat("HH:mm:00")
                                mcurrentTime.set(Calendar.HOUR_OF_DAY, hourOfDay)
                                mcurrentTime.set(Calendar.MINUTE, minute)
                                etFechaFin.setText(formatter.format(mcurrentTime.time))

                                getData()
                            }
                        }
                    },
                    mcurrentTime[Calendar.HOUR_OF_DAY],
                    mcurrentTime[Calendar.MINUTE],
                    true
                )
                mTimePicker.show()
            }
        }

        // Fills both time fields for the first day now that the bounds are parsed.
        horasDelDia()

        // Toggles the map's traffic layer; a tap before the map is ready does nothing.
        ivTraffic.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (mMap != null) {
                    mMap!!.isTrafficEnabled = !mMap!!.isTrafficEnabled
                }
            }
        })
    }

    override
    fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home arrow closes the screen, then the default handling still runs.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        mMap = googleMap

        // Rotation gestures are turned off for this map.
        mMap?.uiSettings?.isRotateGesturesEnabled = false
        mMap?.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
            override
            fun getInfoWindow(marker: Marker?): View? {
                // The tag holds the marker's index in list, set by setupMarkers, so the window
                // shows the position drawn at that index.
                val i = marker?.tag!! as Int
                val unit = list[i]

                val v = layoutInflater.inflate(R.layout.info_window, null)

                val tvPlaca = v.findViewById<View>(R.id.tvPlaca) as TextView
                val tvConductor = v.findViewById<View>(R.id.tvConductor) as TextView
                val tvFecha = v.findViewById<View>(R.id.tvFecha) as TextView
                val tvUbicacion = v.findViewById<View>(R.id.tvUbicacion) as TextView
                val tvVelocidad = v.findViewById<View>(R.id.tvVelocidad) as TextView
                val tvEvento = v.findViewById<View>(R.id.tvEvento) as TextView
                val tvMotor = v.findViewById<View>(R.id.tvMotor) as TextView

                tvPlaca.text = unit.placa
                tvConductor.text = unit.conductor
                tvFecha.text = CustomDateFormatter.formatDate(unit.fecha)
                tvUbicacion.text = unit.ubicacion
                tvVelocidad.text = unit.velocidad
                tvEvento.text = unit.evento
                // Only the second space-separated word of the trimmed motor text is shown, so "A B"
                // shows "B"; a single word is shown whole.
                tvMotor.text = unit.motor?.trim()?.split(" ")?.let { it.getOrNull(1) ?: it[0] }

                return v
            }

            override
            fun getInfoContents(marker: Marker): View? {
                return null
            }
        })

        // With the vehicle usually preselected in onCreate, this is normally the first call that
        // actually sends a request.
        getData()
    }

    /**
     * A date-time as one number, yyyyMMddHHmm with the month counted from 0 as the pickers give it,
     * so the window is compared as whole date-times rather than field by field.
     */
    private fun fechaHora(year: Int, month: Int, day: Int, hour: Int, minute: Int): Long =
        (((year * 100L + month) * 100 + day) * 100 + hour) * 100 + minute

    /**
     * True when the chosen day at this time lies before the start or after the end of access.
     */
    private fun fueraDeVentana(hour: Int, minute: Int): Boolean {
        // Two digits per field keep the order right across fields, e.g. 8:59 gives …0859, which is
        // below 9:00 at …0900.
        val fecha = fechaHora(mYear, mMonth, mDay, hour, minute)
        // Both bounds are inclusive: the exact start or end minute is accepted.
        return fecha < fechaHora(mYearInicio, mMonthInicio, mDayInicio, mHourInicio, mMinuteInicio) ||
                fecha > fechaHora(mYearFin, mMonthFin, mDayFin, mHourFin, mMinuteFin)
    }

    /**
     * Fills the time fields with the part of the window on the chosen day: from the start of
     * access on its first day (00:00 on the others) to the end of access on its last day (23:59 on
     * the others), so a one-day window shows its own start and end times.
     */
    private fun horasDelDia() {
        // Both flags are true when the window starts and ends on the viewed day, so both of its
        // own times apply.
        val inicio = mYear == mYearInicio && mMonth == mMonthInicio && mDay == mDayInicio
        val fin = mYear == mYearFin && mMonth == mMonthFin && mDay == mDayFin
        val mcurrentTime = Calendar.getInstance()
        val formatter = SimpleDateFormat("HH:mm:00")

        // Only the time-of-day part of the Calendar is used.
        mcurrentTime.set(Calendar.HOUR_OF_DAY, if (inicio) mHourInicio else 0)
        // With inicio false the start field shows 00:00:00.
        mcurrentTime.set(Calendar.MINUTE, if (inicio) mMinuteInicio else 0)
        etFechaInicio.setText(formatter.format(mcurrentTime.time))

        val mcurrentTimeFin = Calendar.getInstance()
        mcurrentTimeFin.set(Calendar.HOUR_OF_DAY, if (fin) mHourFin else 23)
        // With fin false the end field shows 23:59:00.
        mcurrentTimeFin.set(Calendar.MINUTE, if (fin) mMinuteFin else 59)
        etFechaFin.setText(formatter.format(mcurrentTimeFin.time))
    }

    /**
     * Sends nothing unless both the map and a vehicle are set. The loading dialog it shows is
     * dismissed by the live-data observer when the response arrives.
     */
    fun getData() {
        if (mMap != null && mVehicle != null) {
            LoadingDialogManager.mSharedInstance.showLoadingDialog(supportFragmentManager)

            val request = HistorialRequest()
            // The day goes out as year-month-day with the month turned back to 1-based, e.g. year
            // Y, month 0, day 5 gives "Y-01-05".
            request.fecha = "%4d-%02d-%02d".format(mYear, (mMonth + 1), mDay)
            request.idVehiculo = mVehicle!!.idVehiculo
            // The time fields' texts are sent as shown, in HH:mm:00 form.
            request.horaInicio = etFechaInicio.text.toString()
            request.horaFin = etFechaFin.text.toString()

            viewModel.postVehiculoInvitadoHistorial(request)
        }
    }

    private fun setupMarkers() {
        // The old line and markers are removed first so each redraw replaces them rather than
        // adding to them.
        mPolyline?.remove()

        for (marker in mMarkers) {
            marker.remove()
        }

        mMarkers.clear()

        val lineOptions = PolylineOptions()
        lineOptions.width(5f)
        lineOptions.clickable(false)
        lineOptions.color(ContextCompat.getColor(this, R.color.tracklogBlue))

        // Runs in step with the index into list; it becomes the marker tag read by the info
        // window.
        var counter = 0

        for (unit in list) {

            var icon = R.drawable.img_truck_marker
            var isRunning = true

            // Speed is the first space-separated word of velocidad, so "0 km/h" gives "0"; a null
            // velocidad counts as moving.
            var speed = unit.velocidad?.split(" ")?.get(0)
            if (speed == null) speed = ""

            // A stopped position gets the orange icon and isRunning false.
            if (speed.equals("0", true)) {
                icon = R.drawable.img_truck_marker_orange
                isRunning = false
            }

            // The first and last positions get the green and red icons whatever their speed; a
            // single-position list gets only the green one.
            if (counter == 0) {
                icon = R.drawable.img_marker_green_new
                isRunning = false
            } else if (counter == list.size - 1) {
                icon = R.drawable.img_marker_red_new
                isRunning = false
            }

            val position = LatLng(unit.latitud, unit.longitud)
            // The line passes through the positions in list order.
            lineOptions.add(position)
            var marker: Marker? = null
            if (mMap != null) {
                marker = mMap!!.addMarker(
                    MarkerOptions().position(position)
                        .title(unit.placa)
                        .snippet(unit.conductor)
                        .icon(
                            BitmapDescriptorFactory.fromBitmap(
                                BitmapHelper.createCustomMarkerWithoutPlaque(
                                    this, icon,
                                    unit.orientacion ?: "", isRunning
                                )
                            )
                        )
                )
            }

            marker?.tag = counter
            // Anchored at the bottom centre, so the icon's lower tip sits on the position.
            marker?.setAnchor(0.5f, 1f)

            mMarkers.add(marker!!)

            counter++
        }

        // A null map leaves mPolyline null and the pattern below is skipped.
        mPolyline = mMap?.addPolyline(lineOptions)
        val GAP_LENGTH = 20f
        val DASH_LENGTH = 30f

        // Gap and dash lengths are in pixels, giving a dashed line of 20-pixel gaps and 30-pixel
        // dashes.
        val PATTERN_DASHES = arrayListOf<PatternItem>(
            Gap(GAP_LENGTH),
            Dash(DASH_LENGTH)
        )

        mPolyline?.setPattern(PATTERN_DASHES)

        // The camera moves to the last position at zoom 14; an empty list leaves the camera where
        // it is.
        if (list.size > 0) {
            val unit = this.list.get(list.size - 1)
            val position = LatLng(unit.latitud, unit.longitud)
            mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 14f))
        }
    }
}
