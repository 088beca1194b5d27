/*
 * Shows a vehicle's geofence event report for a single day, chosen through a vehicle autocomplete,
 * a date picker and two selection dialogs (groups, then geofences within those groups). On startup
 * it asks the view model for vehicles. The vehicle observer fills the autocomplete, may preselect
 * a vehicle from the launching intent, and calls getData. getData combines the stored date, the
 * chosen vehicle and the checked geofences into a request for the view model. The report observer
 * then fills the recycler adapter. getData shows a loading dialog that the LiveData observers
 * dismiss, and changing the groups wipes the geofence selection.
 */
package com.galvebex.tracklogevo.ui.activity.reporte_eventos_geocercas

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.DatePicker
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.appcompat.app.AppCompatActivity

import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.request.reporte.reporte_geocerca.ReporteGeocercaRequest
import com.galvebex.tracklogevo.network.response.geocerca.GeocercaResponseData
import com.galvebex.tracklogevo.network.response.reporte.reporte_geocerca.ReporteGeocercaResponse
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponse
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponseData
import com.galvebex.tracklogevo.ui.activity.reporte_eventos_geocercas.adapter.ReporteEventosGeocercasRecyclerAdapter
import com.galvebex.tracklogevo.ui.dialog_fragment.geocercas_grupos.GeocercasGruposDialogFragment
import com.galvebex.tracklogevo.ui.dialog_fragment.geocercas_por_grupos.GeocercasPorGruposDialogFragment
import com.galvebex.tracklogevo.ui.dialog_fragment.loading.LoadingDialogManager
import com.galvebex.tracklogevo.ui.fragment.map.adapter.VehicleAutocompleteAdapter

import kotlinx.android.synthetic.main.activity_reporte_eventos_geocercas.*

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

class ReporteEventosGeocercasActivity : AppCompatActivity(), GeocercasGruposDialogFragment.GeocercasGruposListener, GeocercasPorGruposDialogFragment.GeocercasPorGruposListener {

    private lateinit var viewModel: ReporteEventosGeocercasViewModel

    private lateinit var mAdapter: ReporteEventosGeocercasRecyclerAdapter

    /**
     * Holds the selected date as Calendar fields, so mMonth is zero-based. It is set to today in
     * onCreate before any picker or request reads it.
     */
    var mYear: Int = 0
    var mMonth: Int = 0
    var mDay: Int = 0

    /**
     * Read from the intent extra and used only to preselect a matching vehicle once the vehicle
     * list arrives.
     */
    var mIdVehiculo: String? = null
    var listPlacas: MutableList<VehiculoResponseData> = mutableListOf()
    /**
     * Stays null until a vehicle is picked or matched, and getData does nothing while it is null.
     */
    var mVehicle: VehiculoResponseData? = null

    /**
     * Maps a group name to its checked state. The same map object is handed to the groups dialog,
     * and a replacement comes back through onAceptar.
     */
    private var mGruposHashmap: HashMap<String, Boolean> = HashMap()
    /**
     * Keyed by geofence id, with each value pairing the geofence with its checked flag. getData
     * sends only the entries whose flag is true.
     */
    private var mGeocercasHashmap: HashMap<Int, Pair<GeocercaResponseData, Boolean>> = HashMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reporte_eventos_geocercas)

        setSupportActionBar(toolbar)
        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        mAdapter = ReporteEventosGeocercasRecyclerAdapter(this)

        rvRecycler.adapter = mAdapter

        viewModel = ViewModelProviders.of(this).get(ReporteEventosGeocercasViewModel::class.java)

        // Dismisses the loading dialog that getData opened, then replaces the whole list. A null
        // response leaves the old rows in place, but the dialog is still dismissed.
        viewModel.reporteLiveData.observe(this, object : Observer<ReporteGeocercaResponse> {
            override fun onChanged(response: ReporteGeocercaResponse?) {
                LoadingDialogManager.mSharedInstance.dismissLoadingDialog()
                if (response != null) {
                    mAdapter.list.clear()
                    mAdapter.list.addAll(response.result)
                    mAdapter.notifyDataSetChanged()

                    if (response.result.size > 0) {
                        tvEmpty.visibility = View.GONE
                    }
                    else {
                        tvEmpty.visibility = View.VISIBLE
                    }
                }
            }

        })

        // Runs once the vehicle list from getVehiculos arrives, rebuilding the autocomplete from
        // scratch each time.
        viewModel.vehiclesLiveData.observe(this, object : Observer<VehiculoResponse> {
            override fun onChanged(response: VehiculoResponse?) {
                LoadingDialogManager.mSharedInstance.dismissLoadingDialog()
                if (null != response) {
                    listPlacas.clear()
                    listPlacas.addAll(response.result)

                    val adapter = VehicleAutocompleteAdapter(this@ReporteEventosGeocercasActivity, R.layout.row_autocomplete_vehicle, listPlacas)

                    acSearch.setAdapter(adapter)
                    acSearch.threshold = 1
                    acSearch.onItemClickListener = object : AdapterView.OnItemClickListener {
                        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            // The position refers to the adapter's current items, so the vehicle
                            // is read from the adapter rather than from listPlacas.
                            mVehicle = parent!!.adapter.getItem(position) as VehiculoResponseData

                            // Raising the threshold keeps the dropdown closed while the text is set
                            acSearch.threshold = Integer.MAX_VALUE
                            acSearch.setText(mVehicle?.placa)
                            acSearch.threshold = 1

                            getData()
                        }

                    }

                    // The first vehicle whose id matches ignoring case is preselected. The
                    // threshold trick keeps the dropdown from opening while the plate is written.
                    for (vehicle in listPlacas) {
                        if (vehicle.idVehiculo.equals(mIdVehiculo, true)) {
                            mVehicle = vehicle
                            acSearch.threshold = Integer.MAX_VALUE
                            acSearch.setText(mVehicle?.placa)
                            acSearch.threshold = 1
                            break
                        }
                    }

                    // Called whether or not a vehicle matched. On first load no geofence is
                    // checked yet, so a preselected vehicle leads to the "select a geofence" toast
                    // rather than a request.
                    getData()
                }
            }
        })

        // Read after the observers are registered but before getVehiculos is called, so
        // mIdVehiculo is set by the time the list can arrive.
        if (intent != null) {
            if (intent.extras != null) {
                if (intent.extras!!.containsKey("idVehiculo")) {
                    mIdVehiculo = intent.getStringExtra("idVehiculo")

                }
            }
        }

        rlFecha.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The picker opens on the stored date, and every confirmed date triggers a new
                // request.
                val dpd = DatePickerDialog(this@ReporteEventosGeocercasActivity, object : DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                        mYear = year
                        mMonth = month
                        mDay = dayOfMonth

                        // Adds one to the month for display, so day 5 with mMonth 2 reads "05/03/"
                        // followed by the year.
                        tvFecha.text = String.format("%02d/%02d/%4d", mDay, mMonth + 1, mYear)
                        getData()
                    }
                }, mYear, mMonth, mDay)

                dpd.show()
            }

        })

        val c = Calendar.getInstance()
        mYear = c.get(Calendar.YEAR)
        mMonth = c.get(Calendar.MONTH)
        mDay = c.get(Calendar.DAY_OF_MONTH)

        tvFecha.text = String.format("%02d/%02d/%4d", mDay, mMonth + 1, mYear)

        // Starts the chain: vehicles load, a vehicle is selected, then getData can run.
        viewModel.getVehiculos()

        rlGrupos.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The result returns through onAceptar, which replaces mGruposHashmap with the map
                // it receives.
                var fragment: GeocercasGruposDialogFragment = GeocercasGruposDialogFragment(this@ReporteEventosGeocercasActivity)
                fragment.mGruposHashmap = mGruposHashmap
                fragment.show(supportFragmentManager, fragment.javaClass.name)
            }
        })

        rlGeocercas.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Collects every checked group name. The geofence dialog opens only when at least
                // one group is checked, and it receives those names.
                var lista: MutableList<String> = ArrayList()
                var flag = false
                for (entry in mGruposHashmap) {
                    if (entry.value) {
                        lista.add(entry.key)
                        flag = true
                    }
                }

                if (flag) {
                    var fragment: GeocercasPorGruposDialogFragment = GeocercasPorGruposDialogFragment(this@ReporteEventosGeocercasActivity)
                    fragment.mGeocercasHashmap = mGeocercasHashmap
                    fragment.mGrupos = lista
                    fragment.show(supportFragmentManager, fragment.javaClass.name)
                }
                else {
                    Toast.makeText(this@ReporteEventosGeocercasActivity, "Debe seleccionar un grupo por lo menos", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Returns silently without a vehicle, and shows a toast instead of requesting when no geofence
     * is checked. Each request sent opens the loading dialog.
     */
    fun getData() {
        if (mVehicle != null) {
            val geocercasIds : MutableList<Int> = mutableListOf()
            var flag = false
            // HashMap iteration order is unspecified, so the order of the ids in the request is
            // arbitrary.
            for (geocerca in mGeocercasHashmap) {
                if (geocerca.value.second) {
                    geocercasIds.add(geocerca.value.first.id)
                    flag = true
                }
            }

            if (!flag) {
                Toast.makeText(this@ReporteEventosGeocercasActivity, "Debe seleccionar una geocerca por lo menos", Toast.LENGTH_SHORT).show()
            }
            else {
                // The reporteLiveData observer dismisses this dialog when a response is posted.
                LoadingDialogManager.mSharedInstance.showLoadingDialog(supportFragmentManager)

                // The time is zeroed, but only the date part is formatted. With mDay 5 and mMonth
                // 2 the request date ends in "-03-05".
                val sdf: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                val calendar = Calendar.getInstance()
                calendar.set(Calendar.YEAR, mYear)
                calendar.set(Calendar.MONTH, mMonth)
                calendar.set(Calendar.DAY_OF_MONTH, mDay)
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)

                var request: ReporteGeocercaRequest = ReporteGeocercaRequest()
                request.fecha = sdf.format(calendar.time)
                request.idVehiculo = mVehicle!!.idVehiculo
                request.idGeocercas = geocercasIds

                viewModel.postReporteReporteGeocerca(request)
            }
        }
    }

    /**
     * Rebuilds the group label as a comma-separated list of checked names, falling back to
     * "Seleccionar" when none are checked.
     */
    override fun onAceptar(mGruposHashmap: HashMap<String, Boolean>) {
        this.mGruposHashmap = mGruposHashmap

        val str = StringBuilder()
        var flag = false
        for (entry in mGruposHashmap) {
            if (entry.value) {
                if (flag) {
                    str.append(", ")
                }
                str.append(entry.key)
                flag = true
            }
        }

        if (str.isEmpty()) {
            tvGrupos.text = "Seleccionar"
        }
        else {
            tvGrupos.text = str.toString()
        }

        // Clears the current geofence map in place and resets its label, so geofences must be
        // chosen again for the new groups. No request is sent here.
        this.mGeocercasHashmap.clear()
        tvGeocercas.text = "Seleccionar"
    }

    /**
     * Adopts the returned map, labels the checked geofences by name, then requests the report with
     * the new selection.
     */
    override fun onAceptarGeocercas(mGeocercasHashmap: HashMap<Int, Pair<GeocercaResponseData, Boolean>>) {
        this.mGeocercasHashmap = mGeocercasHashmap

        val str = StringBuilder()
        var flag = false
        for (entry in mGeocercasHashmap) {
            // Entries with id -1 never appear in the label, although getData still sends them when
            // they are checked.
            if (entry.value.first.id != -1) {
                if (entry.value.second) {
                    if (flag) {
                        str.append(", ")
                    }
                    str.append(entry.value.first.nombre)
                    flag = true
                }
            }
        }

        if (str.isEmpty()) {
            tvGeocercas.text = "Seleccionar"
        }
        else {
            tvGeocercas.text = str.toString()
        }

        getData()
    }
}
