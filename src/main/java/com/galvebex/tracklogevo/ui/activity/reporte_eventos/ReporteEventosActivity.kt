/*
 * Screen listing one vehicle's events for a chosen day. onCreate wires the list and two LiveData
 * observers, reads an optional idVehiculo extra, defaults the date to today and requests the
 * vehicle list. When vehicles arrive, the autocomplete is filled and any vehicle matching the
 * extra is preselected. getData posts a request spanning the selected day, and the report observer
 * replaces the rows. Choosing a vehicle or a date calls getData again, which does nothing until a
 * vehicle is selected.
 */
package com.galvebex.tracklogevo.ui.activity.reporte_eventos

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.DatePicker

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.request.reporte.eventos_geocercas.EventosGeocercasRequest
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponseData
import com.galvebex.tracklogevo.ui.activity.reporte_eventos.adapter.ReporteEventosRecyclerAdapter
import com.galvebex.tracklogevo.ui.dialog_fragment.loading.LoadingDialogManager
import com.galvebex.tracklogevo.ui.fragment.map.adapter.VehicleAutocompleteAdapter

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_reporte_eventos.*

class ReporteEventosActivity : AppCompatActivity() {

    private lateinit var mAdapter: ReporteEventosRecyclerAdapter
    private lateinit var viewModel : ReporteEventosViewModel
    // Stays null until the user picks a vehicle or the extra matches one. getData sends nothing
    // while it is null.
    var mVehicle : VehiculoResponseData?= null
    var mIdVehiculo : String? = null

    // Selected date as Calendar fields. mMonth is zero-based, as Calendar and DatePickerDialog use
    // it.
    var mYear:Int = 0
    var mMonth:Int = 0
    var mDay:Int = 0

    var listPlacas : MutableList<VehiculoResponseData> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reporte_eventos)
        setSupportActionBar(toolbar)
        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        mAdapter = ReporteEventosRecyclerAdapter(this)
        rvRecycler.adapter = mAdapter
        viewModel = ViewModelProviders.of(this).get(ReporteEventosViewModel::class.java)
        // The loading dialog is dismissed on every emission, including null. A non-null response
        // replaces the adapter's rows completely.
        viewModel.getReporteLiveData().observe(this, Observer { response ->
            LoadingDialogManager.mSharedInstance.dismissLoadingDialog()
            if(response != null) {
                mAdapter.list.clear()
                mAdapter.list.addAll(response.result)
                mAdapter.notifyDataSetChanged()
                // The empty label shows only when the result list has no entries.
                if (response.result.size > 0) {
                    tvEmpty.visibility = View.GONE
                }else{
                    tvEmpty.visibility = View.VISIBLE
                }
            }
        })

        // Every vehicles emission installs a fresh adapter and click listener. getData runs once
        // at the end whether or not a vehicle was matched.
        viewModel.getVehiclesLiveData().observe(this, Observer { response ->
            LoadingDialogManager.mSharedInstance.dismissLoadingDialog()
            if(response != null) {
                listPlacas.clear()
                listPlacas.addAll(response.result)
                val adapter = VehicleAutocompleteAdapter(this@ReporteEventosActivity, R.layout.row_autocomplete_vehicle, listPlacas)
                acSearch.setAdapter(adapter)
                // A threshold of 1 makes suggestions appear after one typed character.
                acSearch.threshold = 1
                acSearch.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                        mVehicle = parent.adapter.getItem(position) as VehiculoResponseData
                        // Raise the threshold so setting the text doesn't reopen the dropdown
                        acSearch.threshold = Integer.MAX_VALUE
                        acSearch.setText(mVehicle?.placa)
                        acSearch.threshold = 1
                        getData()
                    }
                })

                // Preselects the first vehicle whose idVehiculo matches the extra, ignoring case.
                // With no match, mVehicle keeps its previous value.
                for (vehicleResponse in listPlacas) {
                    if(vehicleResponse.idVehiculo.equals(mIdVehiculo, true)) {
                        mVehicle = vehicleResponse
                        // Uses the same threshold trick as the click listener, so filling the text
                        // doesn't pop up suggestions.
                        acSearch.threshold = Integer.MAX_VALUE
                        acSearch.setText(mVehicle?.placa)
                        acSearch.threshold = 1
                        break
                    }
                }
                getData()
            }
        })

        // The extra is read before getVehiculos is called below, so it is set by the time the
        // vehicles observer looks for a match.
        if(intent != null){
            if(intent.extras?.containsKey("idVehiculo") == true){
                mIdVehiculo = intent.getStringExtra("idVehiculo")
            }
        }


        rlFecha.setOnClickListener(object :View.OnClickListener {
            override fun onClick(v: View?) {
                val datePickerDialog = DatePickerDialog(
                    this@ReporteEventosActivity,
                    object :DatePickerDialog.OnDateSetListener {
                        override fun onDateSet(
                            datePicker: DatePicker?,
                            year: Int,
                            month: Int,
                            day: Int
                        ) {
                            mYear = year
                            mMonth = month
                            mDay = day
                            // The date is displayed day/month/year with the month made one-based.
                            // For example, month 0 and day 5 show as 05/01/ followed by the year.
                            tvFecha.text = String.format("%02d/%02d/%4d", mDay, mMonth + 1, mYear)
                            getData()
                        }
                    }, mYear, mMonth, mDay
                )
                datePickerDialog.show()
            }
        })

        // Today becomes the default date. No request is sent yet, because mVehicle is still null.
        val cal: Calendar = Calendar.getInstance()
        mYear = cal.get(Calendar.YEAR)
        mMonth = cal.get(Calendar.MONTH)
        mDay = cal.get(Calendar.DAY_OF_MONTH)

        tvFecha.text = String.format("%02d/%02d/%4d", mDay, mMonth + 1, mYear)

        viewModel.getVehiculos()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow simply closes the screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun getData(){
        mVehicle?.let{
            LoadingDialogManager.mSharedInstance.showLoadingDialog(supportFragmentManager)

            // Builds the bounds of the selected day, 00:00:00 through 23:59:59, in the device's
            // default time zone. MILLISECOND is never reset and keeps the current instant's value,
            // but the division by 1000 below drops it.
            val cal = Calendar.getInstance()
            cal.set(Calendar.YEAR, mYear)
            cal.set(Calendar.MONTH, mMonth)
            cal.set(Calendar.DAY_OF_MONTH, mDay)

            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            val start: Long = cal.time.time

            cal.set(Calendar.HOUR_OF_DAY, 23)
            cal.set(Calendar.MINUTE, 59)
            cal.set(Calendar.SECOND, 59)
            val end: Long = cal.time.time


            // The request expects epoch seconds
            val request = EventosGeocercasRequest()
            request.fechaInicio = start/1000L
            request.fechaFin = end/1000L
            request.idVehiculo = it.idVehiculo
            // The response comes back through the getReporteLiveData observer, which dismisses the
            // loading dialog shown above.
            viewModel.postReporteReporteEventos(request)
        }
    }
}
