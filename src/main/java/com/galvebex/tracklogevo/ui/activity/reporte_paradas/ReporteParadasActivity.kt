/*
 * Screen that lets the user pick a vehicle, a day and a start and end time, and then lists the
 * stop report for that choice. onCreate registers two observers, reads an optional vehicle id from
 * the intent and fills in default values: today, from midnight to the current minute. It then asks
 * the ViewModel for vehicles. When they arrive, the autocomplete is filled, the preselected
 * vehicle is matched and getData runs. Each later change of vehicle, date or time calls getData
 * again. getData does nothing until mVehicle is set. The date fields and mVehicle are shared by
 * all the listeners.
 */
package com.galvebex.tracklogevo.ui.activity.reporte_paradas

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
import android.widget.TimePicker
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.request.historial.HistorialRequest
import com.galvebex.tracklogevo.network.response.reporte.journey.ReporteJourneyResponse
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponse
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponseData
import com.galvebex.tracklogevo.ui.activity.reporte_paradas.adapter.ReporteParadasRecyclerAdapter
import com.galvebex.tracklogevo.ui.dialog_fragment.loading.LoadingDialogManager
import com.galvebex.tracklogevo.ui.fragment.map.adapter.VehicleAutocompleteAdapter

import kotlinx.android.synthetic.main.activity_reporte_paradas.*

import java.text.SimpleDateFormat
import java.util.Calendar

class ReporteParadasActivity: AppCompatActivity(){

    private lateinit var mAdapter: ReporteParadasRecyclerAdapter
    private lateinit var viewModel: ReporteParadasViewModel
    /**
     * Taken from the "idVehiculo" extra and compared, ignoring case, against the loaded vehicles;
     * it stays null when no extra is passed.
     */
    private var mIdVehiculo: String? = null

    /**
     * mMonth is zero-based, as Calendar and DatePicker give it, so every formatted string adds 1
     * (month index 2 becomes "03").
     */
    var mYear : Int = 0
    var mMonth : Int = 0
    var mDay : Int = 0

    private var listPlacas : MutableList<VehiculoResponseData> = mutableListOf()
    /**
     * The chosen vehicle; getData sends nothing while this is null.
     */
    var mVehicle : VehiculoResponseData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reporte_paradas)

        setSupportActionBar(toolbar)
        supportActionBar!!.title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        mAdapter = ReporteParadasRecyclerAdapter(this)
        rvRecycler.adapter = mAdapter

        viewModel = ViewModelProviders.of(this).get(ReporteParadasViewModel::class.java)
        // The loading dialog is dismissed on every emission, even a null one, because getData
        // shows it before each request.
        viewModel.reporteLiveData.observe(this, object: Observer<ReporteJourneyResponse>{
            override fun onChanged(response: ReporteJourneyResponse?) {
                LoadingDialogManager.mSharedInstance.dismissLoadingDialog()
                response?.let {
                    // Results above 1500 entries are not shown: 1501 gives the toast and leaves
                    // the previous list on screen, while 1500 replaces it.
                    if(it.result.size > 1500) {
                        Toast.makeText(
                            this@ReporteParadasActivity,
                            "Máximo 1500 posiciones",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        mAdapter.list.clear()
                        mAdapter.list.addAll(it.result)
                        mAdapter.notifyDataSetChanged()
                    }
                }
            }
        })

        viewModel.vehiclesLiveData.observe(this, object : Observer<VehiculoResponse>{
            override fun onChanged(response: VehiculoResponse?) {
                LoadingDialogManager.mSharedInstance.dismissLoadingDialog()
                response?.let {
                    listPlacas.clear()
                    listPlacas.addAll(it.result)

                    // A new adapter is built each time the vehicle list arrives, over the same
                    // listPlacas instance.
                    var adapter = VehicleAutocompleteAdapter(this@ReporteParadasActivity,
                        R.layout.row_autocomplete_vehicle, listPlacas)
                    acSearch.setAdapter(adapter)

                    acSearch.setThreshold(1)
                    acSearch.setOnItemClickListener(object: AdapterView.OnItemClickListener {
                        override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                            mVehicle = parent.adapter.getItem(position) as VehiculoResponseData

                            // Raising the threshold before setText keeps the autocomplete from
                            // filtering and opening its dropdown for the plate just written;
                            // resetting it to 1 makes one typed character show suggestions again.
                            acSearch.setThreshold(Int.MAX_VALUE)
                            acSearch.setText(mVehicle?.placa)
                            acSearch.setThreshold(1)

                            getData()
                        }
                    })

                    // Picks the first vehicle whose id matches the extra; with a null mIdVehiculo
                    // no item matches and mVehicle is not set here.
                    for (item in listPlacas) {
                        if(item.idVehiculo.equals(mIdVehiculo, true)) {
                            mVehicle = item

                            acSearch.setThreshold(Int.MAX_VALUE)
                            acSearch.setText(mVehicle?.placa)
                            acSearch.setThreshold(1)

                            break
                        }
                    }

                    // Called even when nothing matched, in which case it returns without a request
                    // because mVehicle is still null.
                    getData()
                }
            }
        })

        // The extra is read before getVehiculos is called at the end of onCreate, so the matching
        // loop above sees it once the vehicles arrive.
        if(intent != null) {
            if (intent.extras != null) {
                if(intent.extras!!.containsKey("idVehiculo")) {
                    mIdVehiculo = intent.getStringExtra("idVehiculo")
                }
            }
        }

        rlFecha.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The dialog opens at the currently stored date, which is today until the user
                // picks another one.
                DatePickerDialog(this@ReporteParadasActivity, object: DatePickerDialog.OnDateSetListener{
                    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                        this@ReporteParadasActivity.mYear = year
                        this@ReporteParadasActivity.mMonth = month
                        this@ReporteParadasActivity.mDay = dayOfMonth
                        // Shown as day/month/year, while getData sends year-month-day.
                        tvFecha.text = String.format("%02d/%02d/%4d", mDay, mMonth + 1, mYear)
                        getData()
                    }
                }, mYear, mMonth, mDay).show()
            }
        })

        val calendar = Calendar.getInstance()
        this@ReporteParadasActivity.mYear = calendar.get(Calendar.YEAR)
        this@ReporteParadasActivity.mMonth = calendar.get(Calendar.MONTH)
        this@ReporteParadasActivity.mDay = calendar.get(Calendar.DAY_OF_MONTH)
        tvFecha.text = String.format("%02d/%02d/%4d", mDay, mMonth + 1, mYear)

        // Evita que aparezca el teclado
        etFechaInicio.setInputType(InputType.TYPE_NULL)
        // The field cannot be typed into; gaining focus hides the keyboard and opens a 24-hour
        // picker set to the current time, not to the time in the field.
        etFechaInicio.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                if (hasFocus && view.isEnabled) {
                    val imm: InputMethodManager =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.windowToken, 0)

                    val cal = Calendar.getInstance()

                    val timeSetListener = object : TimePickerDialog.OnTimeSetListener {
                        override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
                            // Seconds are always written as zero, so picking 7:05 gives
                            // "07:05:00".
                            val format = SimpleDateFormat("HH:mm:00")
                            cal.set(Calendar.HOUR_OF_DAY, hourOfDay)
                            cal.set(Calendar.MINUTE, minute)
                            etFechaInicio.setText(format.format(cal.time))
                            getData()
                        }
                    }
                    TimePickerDialog(
                        this@ReporteParadasActivity, timeSetListener, cal.get(Calendar.HOUR_OF_DAY),
                        cal.get(Calendar.MINUTE), true
                    ).show()
                }
            }
        })

        etFechaFin.setInputType(InputType.TYPE_NULL)
        etFechaFin.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                if (hasFocus && view.isEnabled) {
                    val imm =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.windowToken, 0)

                    val cal = Calendar.getInstance()

                    val timeSetListener = object : TimePickerDialog.OnTimeSetListener {
                        override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
                            val format = SimpleDateFormat("HH:mm:00")
                            cal.set(Calendar.HOUR_OF_DAY, hourOfDay)
                            cal.set(Calendar.MINUTE, minute)
                            etFechaFin.setText(format.format(cal.time))
                            getData()
                        }
                    }
                    TimePickerDialog(
                        this@ReporteParadasActivity, timeSetListener, cal.get(Calendar.HOUR_OF_DAY),
                        cal.get(Calendar.MINUTE), true
                    ).show()
                } else {
                    // Only the end field drops its focus when it loses it.
                    etFechaFin.clearFocus()
                }
            }
        })

        // The default range runs from midnight to the current minute, so at 14:32:47 the fields
        // read "00:00:00" and "14:32:00".
        val calInicio = Calendar.getInstance()
        var format = SimpleDateFormat("HH:mm:00")
        calInicio.set(Calendar.HOUR_OF_DAY, 0)
        calInicio.set(Calendar.MINUTE, 0)
        etFechaInicio.setText(format.format(calInicio.time))

        val calFin = Calendar.getInstance()
        etFechaFin.setText(format.format(calFin.time))

        // Requested last, after every listener and default is in place, because its response
        // starts the first report request.
        viewModel.getVehiculos()
    }

    /**
     * Builds a HistorialRequest from the stored date, the selected vehicle's id and the two time
     * fields, then posts it through the ViewModel; the result comes back through reporteLiveData,
     * which dismisses the loading dialog shown here.
     */
    fun getData() {
        mVehicle?.let {
            LoadingDialogManager.mSharedInstance.showLoadingDialog(supportFragmentManager)
            val request = HistorialRequest()
            // Day 5 with month index 2 is formatted as "-03-05" after the year.
            request.fecha = String.format("%4d-%02d-%02d", mYear, mMonth + 1, mDay)
            request.idVehiculo = mVehicle!!.idVehiculo
            request.horaInicio = etFechaInicio.text.toString()
            request.horaFin = etFechaFin.text.toString()
            viewModel.postReporteReporteParadas(request)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow closes the screen.
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
