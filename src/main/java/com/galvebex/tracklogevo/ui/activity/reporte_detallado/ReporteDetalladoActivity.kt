/*
 * Shows the detailed report for one vehicle on one day, as a RecyclerView list filled from a
 * ViewModel, with a vehicle autocomplete and a date picker that choose the query. onCreate reads
 * an optional "idVehiculo" extra, sets the date to today and asks the ViewModel for vehicles. When
 * the vehicles arrive, their observer fills the autocomplete, preselects the vehicle matching the
 * extra and calls getData. Picking a vehicle or a date also calls getData, which shows the shared
 * loading dialog; each LiveData observer dismisses it when its response arrives.
 */
package com.galvebex.tracklogevo.ui.activity.reporte_detallado

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.request.historial.HistorialRequest
import com.galvebex.tracklogevo.network.response.reporte.detallado.ReporteDetalladoResponse
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponse
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponseData
import com.galvebex.tracklogevo.ui.activity.reporte_detallado.adapter.ReporteDetalladoRecyclerAdapter
import com.galvebex.tracklogevo.ui.dialog_fragment.loading.LoadingDialogManager
import com.galvebex.tracklogevo.ui.fragment.map.adapter.VehicleAutocompleteAdapter

import kotlinx.android.synthetic.main.activity_reporte_detallado.*

import java.util.ArrayList
import java.util.Calendar

class ReporteDetalladoActivity : AppCompatActivity() {

    private lateinit var mAdapter: ReporteDetalladoRecyclerAdapter

    private lateinit var viewModel: ReporteDetalladoViewModel

    /**
     * The chosen date. mMonth is zero-based like Calendar.MONTH, so it is shown and sent as mMonth
     * + 1.
     */
    private var mDay = 0
    private var mMonth = 0
    private var mYear = 0

    /**
     * Used only to preselect a vehicle when the vehicle list arrives.
     */
    var mIdVehiculo : String? = null
    /**
     * Currently selected vehicle. getData sends nothing while this is null.
     */
    var mVehicle : VehiculoResponseData? = null
    var listPlacas : MutableList<VehiculoResponseData> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reporte_detallado)
        setSupportActionBar(findViewById(R.id.toolbar))
        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        mAdapter = ReporteDetalladoRecyclerAdapter(this)

        rvRecycler.adapter = mAdapter

        viewModel = ViewModelProviders.of(this).get(ReporteDetalladoViewModel::class.java)
        viewModel.liveData.observe(this,
            Observer<ReporteDetalladoResponse> { response ->
                LoadingDialogManager.mSharedInstance.dismissLoadingDialog()
                // A null response leaves the list unchanged, though the loading dialog is still
                // dismissed.
                if (response != null) {
                    mAdapter.list.clear()
                    mAdapter.list.addAll(response.result)
                    mAdapter.notifyDataSetChanged()

                    if (response.result.size > 0)
                        tvEmpty.visibility = View.GONE
                    else
                        tvEmpty.visibility = View.VISIBLE
                }
            })

        viewModel.vehiclesLiveData.observe(this,
            Observer<VehiculoResponse> { response ->
                LoadingDialogManager.mSharedInstance.dismissLoadingDialog()
                if (response != null) {
                    listPlacas.clear()
                    listPlacas.addAll(response.result)
                    // The autocomplete suggests from listPlacas, which is refilled on every
                    // vehicle response.
                    acSearch.setAdapter(VehicleAutocompleteAdapter(this,
                        R.layout.row_autocomplete_vehicle, listPlacas))
                    acSearch.threshold = 1

                    acSearch.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                        mVehicle = parent.adapter.getItem(position) as VehiculoResponseData
                        // Raising the threshold while calling setText keeps the text change from
                        // starting a filter and reopening the suggestion dropdown. It is restored
                        // to 1 so typing still suggests.
                        acSearch.threshold = Int.MAX_VALUE
                        acSearch.setText(mVehicle?.placa)
                        acSearch.threshold = 1

                        getData()
                    }

                    for (data in listPlacas) {
                        // Case-insensitive match. If nothing matches, mVehicle keeps its previous
                        // value, and the getData call below does nothing while it is still null.
                        if (data.idVehiculo.equals(mIdVehiculo, true)) {
                            mVehicle = data

                            acSearch.threshold = Int.MAX_VALUE
                            acSearch.setText(mVehicle?.placa)
                            acSearch.threshold = 1
                            break
                        }
                    }

                    getData()
                }
            })

        // Read before getVehiculos is requested at the end of onCreate, so the preselection loop
        // can use it.
        if (intent != null) {
            if (intent.getExtras() != null) {
                if (intent.getExtras()!!.containsKey("idVehiculo")) {
                    mIdVehiculo = intent.getStringExtra("idVehiculo")
                }
            }
        }

        rlFecha.setOnClickListener {
            // The picker opens on the stored date, which is today until the user picks another.
            val dpd = DatePickerDialog(
                this,
                DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->

                    // Display Selected date in textbox
                    mYear = year
                    mMonth = monthOfYear
                    mDay = dayOfMonth
                    // Shown as day/month/year, for example mDay 5 and mMonth 2 give "05/03/"
                    // followed by the year.
                    tvFecha.text = String.format("%02d/%02d/%4d", mDay, mMonth + 1, mYear)

                    getData()
                }, mYear, mMonth, mDay)

            dpd.show()
        }

        //Initialize date
        val calendar = Calendar.getInstance()
        // Set after the listener but before the vehicle request, so the first getData call queries
        // today.
        mYear = calendar.get(Calendar.YEAR)
        mMonth = calendar.get(Calendar.MONTH)
        mDay = calendar.get(Calendar.DAY_OF_MONTH)
        tvFecha.text = String.format("%02d/%02d/%4d", mDay, mMonth + 1, mYear)


        viewModel.getVehiculos()
    }

    /**
     * The toolbar Up arrow closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    fun getData()
    {
        if (mVehicle != null)
        {
            LoadingDialogManager.mSharedInstance.showLoadingDialog(supportFragmentManager)
            val request : HistorialRequest = HistorialRequest()
            // Sent in year-month-day order. For example mMonth 0 and mDay 7 end in "-01-07".
            request.fecha = String.format("%4d-%02d-%02d", mYear, mMonth + 1, mDay)
            request.idVehiculo = mVehicle!!.idVehiculo
            viewModel.postReporteDetallado(request)
        }
    }
}
