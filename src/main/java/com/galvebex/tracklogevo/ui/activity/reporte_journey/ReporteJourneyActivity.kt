/*
 * Shows a vehicle's journey report for one chosen day. On creation the activity asks the view
 * model for the vehicle list. When that list arrives, it fills an autocomplete search, preselects
 * the vehicle whose id came in the "idVehiculo" intent extra, and requests the report. Picking
 * another vehicle or date calls getData again. getData posts a request only once a vehicle is set
 * and shows a loading dialog, which both observers dismiss.
 */
package com.galvebex.tracklogevo.ui.activity.reporte_journey

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.request.historial.HistorialRequest
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponseData
import com.galvebex.tracklogevo.ui.activity.reporte_journey.adapter.ReporteJourneyRecyclerAdapter
import com.galvebex.tracklogevo.ui.dialog_fragment.loading.LoadingDialogManager
import com.galvebex.tracklogevo.ui.fragment.map.adapter.VehicleAutocompleteAdapter
import kotlinx.android.synthetic.main.activity_reporte_journey.*
import java.util.Calendar

class ReporteJourneyActivity : AppCompatActivity() {
    private lateinit var viewModel: ReporteJourneyViewModel
    private lateinit var mAdapter: ReporteJourneyRecyclerAdapter
    /**
     * The date parts start as today's date further below; mMonth is zero-based as in Calendar, so
     * one is added whenever it is formatted.
     */
    var mDay: Int = 0
    var mMonth: Int = 0
    var mYear: Int = 0
    /**
     * Taken from the launching intent and compared case-insensitively with each loaded vehicle's
     * id to preselect it.
     */
    var mIdVehiculo: String? = null
    var mVehicle: VehiculoResponseData? = null
    var listPlacas: MutableList<VehiculoResponseData> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reporte_journey)
        setSupportActionBar(toolbar)
        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        mAdapter = ReporteJourneyRecyclerAdapter(this)
        rvRecycler.adapter = mAdapter
        viewModel = ViewModelProviders.of(this).get(ReporteJourneyViewModel::class.java)
        // A null emission still dismisses the loading dialog but leaves the list and the empty
        // label as they were.
        viewModel.liveData.observe(this, Observer {
            LoadingDialogManager.mSharedInstance.dismissLoadingDialog()
            if (it != null) {
                mAdapter.list.clear()
                mAdapter.list.addAll(it.result)
                mAdapter.notifyDataSetChanged()
                // The empty label is shown only when the report has no rows.
                if (it.result.size > 0) {
                    tvEmpty.visibility = View.GONE
                } else {
                    tvEmpty.visibility = View.VISIBLE
                }
            }
        })
        viewModel.vehiclesLiveData.observe(this, Observer {
            LoadingDialogManager.mSharedInstance.dismissLoadingDialog()
            if (it != null) {
                listPlacas.clear()
                listPlacas.addAll(it.result)
                // A new adapter is built on every vehicle-list emission, over the same listPlacas
                // that is cleared and refilled above.
                val adapter = VehicleAutocompleteAdapter(
                    this,
                    R.layout.row_autocomplete_vehicle,
                    listPlacas
                )
                acSearch.setAdapter(adapter)
                acSearch.threshold = 1
                acSearch.setOnItemClickListener { parent, view, position, id ->
                    mVehicle = parent.adapter.getItem(position) as VehiculoResponseData
                    // Raise the threshold while setting the text so the dropdown does not reopen
                    acSearch.setThreshold(Int.MAX_VALUE)
                    acSearch.setText(mVehicle?.placa)
                    acSearch.setThreshold(1)
                    getData()
                }
                // The loop stops at the first match; if none matches, mVehicle keeps its previous
                // value, and while that is null the getData call below sends nothing.
                for (data: VehiculoResponseData in listPlacas) {
                    if (data.idVehiculo.equals(mIdVehiculo, true)) {
                        mVehicle = data
                        acSearch.setThreshold(Int.MAX_VALUE)
                        acSearch.setText(mVehicle?.placa)
                        acSearch.setThreshold(1)
                        break
                    }
                }
                getData()
            }
        })

        // Observers registered in onCreate run only once the activity is started, so the id is
        // already stored when the vehicle list is delivered.
        if (intent != null && intent.getExtras() != null && intent.getExtras()!!.containsKey("idVehiculo")) {
            mIdVehiculo = getIntent().getStringExtra("idVehiculo");
        }

        // The picker opens on the stored date, and choosing a day reloads the report for the
        // current vehicle.
        rlFecha.setOnClickListener({
            var picker = DatePickerDialog(
                this,
                DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                    mYear = year
                    mMonth = monthOfYear
                    mDay = dayOfMonth
                    tvFecha.setText(String.format("%02d/%02d/%4d", mDay, mMonth + 1, mYear))
                    getData()
                },
                mYear,
                mMonth,
                mDay
            )

            picker.show()
        })

        // Sets today as the default, so any request made before the user picks a date uses the
        // current day.
        val c = Calendar.getInstance()
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        tvFecha.setText(String.format("%02d/%02d/%4d", mDay, mMonth + 1, mYear))


        viewModel.getVehiculos()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow simply closes this activity.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    fun getData() {
        if (mVehicle != null) {
            LoadingDialogManager.mSharedInstance.showLoadingDialog(supportFragmentManager)
            val request = HistorialRequest()
            // The date is built as year-month-day with zero padding; for example, month index 0
            // and day 7 give a string ending in "-01-07".
            request.fecha = String.format("%4d-%02d-%02d", mYear, mMonth + 1, mDay)
            request.idVehiculo = mVehicle!!.idVehiculo
            viewModel.postReporteJourney(request)
        }
    }
}
