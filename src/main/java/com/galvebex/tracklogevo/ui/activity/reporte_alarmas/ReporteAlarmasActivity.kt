/*
 * Shows the alarm report for one vehicle on one chosen day, using the view model's two LiveData
 * streams. At startup it asks for the vehicle list. When the list arrives it fills the plate
 * autocomplete, preselects the vehicle whose id came in the intent, and calls getData. getData
 * posts a request built from the selected vehicle and date. The report observer then replaces the
 * recycler contents and shows or hides the empty-state text. Picking a date or a plate later calls
 * getData again, and the loading dialog opened there is dismissed by whichever observer fires
 * next.
 */
package com.galvebex.tracklogevo.ui.activity.reporte_alarmas

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.DatePicker
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.request.historial.HistorialRequest
import com.galvebex.tracklogevo.network.response.reporte.detallado.ReporteDetalladoResponse
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponse
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponseData
import com.galvebex.tracklogevo.ui.activity.reporte_detallado.adapter.ReporteDetalladoRecyclerAdapter
import com.galvebex.tracklogevo.ui.dialog_fragment.loading.LoadingDialogManager
import com.galvebex.tracklogevo.ui.fragment.map.adapter.VehicleAutocompleteAdapter
import java.util.Calendar

class ReporteAlarmasActivity : AppCompatActivity() {

    private lateinit var viewModel: ReporteAlarmasViewModel
    private lateinit var mAdapter: ReporteDetalladoRecyclerAdapter

    /**
     * Vehicle id taken from the "idVehiculo" intent extra; compared case-insensitively against
     * each loaded vehicle to preselect one.
     */
    var mIdVehiculo: String? = null

    var listPlacas: MutableList<VehiculoResponseData> = mutableListOf()

    /**
     * Currently selected vehicle; getData sends nothing while this is null.
     */
    var mVehicle: VehiculoResponseData? = null

    /**
     * Selected date. mMonth is zero-based, as Calendar and DatePickerDialog use it, so every
     * formatted output adds 1 (mMonth 0 prints as 01).
     */
    var mYear = 0
    var mMonth = 0
    var mDay = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reporte_alarmas)

        setSupportActionBar(findViewById(R.id.toolbar))
        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        //RecyclerView
        mAdapter = ReporteDetalladoRecyclerAdapter(this)
        val rvRecycler = findViewById<RecyclerView>(R.id.rvRecycler)
        rvRecycler.adapter = mAdapter

        viewModel = ViewModelProviders.of(this).get(ReporteAlarmasViewModel::class.java)
        viewModel.liveData.observe(this, object : Observer<ReporteDetalladoResponse> {
            override fun onChanged(response: ReporteDetalladoResponse?) {
                LoadingDialogManager.mSharedInstance.dismissLoadingDialog()
                if (response != null) {
                    // The adapter list is cleared before adding, so each response replaces the
                    // previous report instead of appending to it.
                    mAdapter.list.clear()
                    mAdapter.list.addAll(response.result)
                    mAdapter.notifyDataSetChanged()
                    // The empty-state text is shown only when the response has no rows.
                    if (response.result.size > 0) {
                        findViewById<AppCompatTextView>(R.id.tvEmpty).visibility = View.GONE
                    } else {
                        findViewById<AppCompatTextView>(R.id.tvEmpty).visibility = View.VISIBLE
                    }
                }
            }

        })

        //Get Vehicles
        viewModel.vehiclesLiveData.observe(this, object : Observer<VehiculoResponse> {
            override fun onChanged(response: VehiculoResponse?) {
                LoadingDialogManager.mSharedInstance.dismissLoadingDialog()
                if (response != null) {
                    listPlacas.clear()
                    listPlacas.addAll(response.result)

                    // A fresh adapter and click listener are installed every time the vehicle list
                    // arrives.
                    val adapter = VehicleAutocompleteAdapter(this@ReporteAlarmasActivity, R.layout.row_autocomplete_vehicle, listPlacas)
                    findViewById<AppCompatAutoCompleteTextView>(R.id.acSearch).setAdapter(adapter)
                    findViewById<AppCompatAutoCompleteTextView>(R.id.acSearch).threshold = 1
                    findViewById<AppCompatAutoCompleteTextView>(R.id.acSearch).onItemClickListener =
                        object : AdapterView.OnItemClickListener {
                            override fun onItemClick(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                                mVehicle = adapterView.adapter.getItem(position) as VehiculoResponseData
                                // The threshold is raised to Integer.MAX_VALUE around setText so
                                // the programmatic text cannot open the suggestion dropdown, then
                                // restored to 1.
                                findViewById<AppCompatAutoCompleteTextView>(R.id.acSearch).threshold =
                                    Integer.MAX_VALUE
                                findViewById<AppCompatAutoCompleteTextView>(R.id.acSearch).setText(mVehicle?.placa)
                                findViewById<AppCompatAutoCompleteTextView>(R.id.acSearch).threshold = 1
                                getData()
                            }

                        }

                    // Only the first vehicle whose id matches mIdVehiculo is selected. With no
                    // match, mVehicle keeps its prior value (null at startup), so the getData call
                    // below sends nothing.
                    for (data in listPlacas) {
                        if (data.idVehiculo.equals(mIdVehiculo, true)) {
                            mVehicle = data
                            findViewById<AppCompatAutoCompleteTextView>(R.id.acSearch).threshold = Integer.MAX_VALUE
                            findViewById<AppCompatAutoCompleteTextView>(R.id.acSearch).setText(
                                mVehicle?.placa
                            )
                            findViewById<AppCompatAutoCompleteTextView>(R.id.acSearch).threshold = 1
                            break
                        }
                    }
                    getData()
                }
            }
        })

        //Get idVehicle
        if (intent != null) {
            if (intent.extras != null) {
                if (intent.extras!!.containsKey("idVehiculo")) {
                    mIdVehiculo = intent.getStringExtra("idVehiculo")
                }
            }
        }

        findViewById<LinearLayout>(R.id.rlFecha).setOnClickListener {
            // The picker opens on the currently selected date. Choosing a date updates the label
            // and refetches for the same vehicle.
            val datePicker = DatePickerDialog(this@ReporteAlarmasActivity,
                object : DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(view: DatePicker?, year: Int, month: Int, day: Int) {
                        mYear = year
                        mMonth = month
                        mDay = day
                        findViewById<AppCompatTextView>(R.id.tvFecha).text =
                            String.format("%02d/%02d/%4d", mDay, mMonth + 1, mYear)
                        getData()
                    }
                }, mYear, mMonth, mDay)
            datePicker.show()
        }
        // Defaults the date to today before the first fetch, so getData always has a valid date to
        // send.
        val calendar = Calendar.getInstance()
        mYear = calendar.get(Calendar.YEAR)
        mMonth = calendar.get(Calendar.MONTH)
        mDay = calendar.get(Calendar.DAY_OF_MONTH)
        findViewById<AppCompatTextView>(R.id.tvFecha).text = String.format("%02d/%02d/%4d", mDay, mMonth + 1, mYear)

        // Starts the whole chain: vehicles load, then a vehicle is preselected, then getData runs,
        // then the report loads.
        viewModel.getVehiculos()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar up arrow closes this screen.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds the request from the current vehicle and date, opens the loading dialog, and posts
     * it. The result arrives through viewModel.liveData, whose observer dismisses the dialog.
     */
    fun getData() {
        if (mVehicle != null) {
            LoadingDialogManager.mSharedInstance.showLoadingDialog(supportFragmentManager)
            val request = HistorialRequest()
            // The request date is formatted year-month-day with the month shifted to one-based.
            // For example, mMonth 11 with mDay 3 gives the "-12-03" suffix.
            request.fecha = String.format("%4d-%02d-%02d", mYear, mMonth + 1, mDay)
            request.idVehiculo = mVehicle!!.idVehiculo
            viewModel.postReporteAlarmas(request)
        }
    }
}
