/*
 * Lists incidents for a start and end date and lets the user rate one. onCreate wires two
 * observers and two date pickers, sets a default range from one month ago to today, and then calls
 * getData. getData posts the text of the two date labels, so the dd/MM/yyyy strings on screen are
 * exactly what gets sent. A liveData result replaces the adapter list and toggles the empty label.
 * Tapping a row opens a rating dialog, the chosen rating is posted, and the reply on
 * registrarCalificacionLiveData reloads the list for the same range.
 */
package com.galvebex.tracklogevo.ui.activity.reporte_incidencias

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.DatePicker

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.request.ocurrencia.OcurrenciaIncidenciaRequest
import com.galvebex.tracklogevo.network.request.ocurrencia.OcurrenciaIncidenciasRequest
import com.galvebex.tracklogevo.network.response.StringResponse
import com.galvebex.tracklogevo.network.response.ocurrencia.OcurrenciaIncidenciasResponse
import com.galvebex.tracklogevo.network.response.ocurrencia.OcurrenciaIncidenciasResponseData
import com.galvebex.tracklogevo.ui.activity.reporte_incidencias.adapter.ReporteIncidenciasRecyclerAdapter
import com.galvebex.tracklogevo.ui.dialog_fragment.loading.LoadingDialogManager
import com.galvebex.tracklogevo.ui.dialog_fragment.ocurrencia_calificar.OcurrenciaCalificarDialogFragment

import kotlinx.android.synthetic.main.activity_reporte_incidencias.*

import java.util.Calendar

class ReporteIncidenciasActivity : AppCompatActivity(),ReporteIncidenciasRecyclerAdapter.ReporteIncidenciasListener,
    OcurrenciaCalificarDialogFragment.OcurrenciaCalificarListener {
    private lateinit var viewModel: ReporteIncidenciasViewModel
    private lateinit var mAdapter : ReporteIncidenciasRecyclerAdapter

    /**
     * Months are held zero-based, as Calendar and DatePickerDialog use them, and get 1 added only
     * when formatted for display.
     */
    internal var mYearFin :Int = 0
    internal var mMonthFin :Int = 0
    internal var mDayFin :Int = 0

    internal var mYearInicio :Int = 0
    internal var mMonthInicio :Int = 0
    internal var mDayInicio :Int = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reporte_incidencias)
        setSupportActionBar(toolbar)
        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)


        mAdapter = ReporteIncidenciasRecyclerAdapter(this,this)
        rvRecycler.adapter = mAdapter
        // Both observers are registered before the final getData call in onCreate, so the first
        // response is handled.
        viewModel = ViewModelProviders.of(this).get(ReporteIncidenciasViewModel::class.java)
        viewModel.liveData.observe(this, Observer<OcurrenciaIncidenciasResponse?>{ response ->
            LoadingDialogManager.mSharedInstance.dismissLoadingDialog()
            if (response != null) {
                mAdapter.list.clear()
                mAdapter.list.addAll(response.result)
                mAdapter.notifyDataSetChanged()
                if(response.result.size > 0){
                    tvEmpty.visibility = View.GONE
                }else{
                    tvEmpty.visibility = View.VISIBLE
                }
            }
        })

        // After a rating is registered, reload the list for the current date range
        viewModel.registrarCalificacionLiveData.observe(this, Observer<StringResponse?>{ response ->
            LoadingDialogManager.mSharedInstance.dismissLoadingDialog()
            // Unlike getData, this reload does not show the loading dialog again, though the
            // liveData observer still dismisses it.
            var request = OcurrenciaIncidenciasRequest()
            request.fechaInicio = tvFechaInicio.text.toString()
            request.fechaFin = tvFechaFin.text.toString()
            viewModel.postOcurrenciaIncidencias(request)
        })

        rlFechaInicio.setOnClickListener {
            DatePickerDialog(this,object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(
                    view: DatePicker?,
                    year: Int,
                    month: Int,
                    dayOfMonth: Int
                ) {
                    mYearInicio =  year
                    mMonthInicio = month
                    mDayInicio = dayOfMonth
                    // For day 5 with month index 2 this gives "05/03/" followed by the four-digit
                    // year.
                    tvFechaInicio.text = String.format("%02d/%02d/%4d",mDayInicio,mMonthInicio+1,mYearInicio)
                    // Each pick reloads at once, and nothing checks that the start date comes
                    // before the end date.
                    getData()
                }
            },mYearInicio,mMonthInicio,mDayInicio).show()
        }

        rlFechaFin.setOnClickListener {
            DatePickerDialog(this,object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(
                    view: DatePicker?,
                    year: Int,
                    month: Int,
                    dayOfMonth: Int
                ) {
                    mYearFin =  year
                    mMonthFin = month
                    mDayFin = dayOfMonth
                    tvFechaFin.text = String.format("%02d/%02d/%4d",mDayFin,mMonthFin+1,mYearFin)
                    getData()
                }
            },mYearFin,mMonthFin,mDayFin).show()
        }

        // The defaults are computed after the listeners exist but before the first getData, which
        // reads the labels set from them.
        var c = Calendar.getInstance()

        mDayFin = c.get(Calendar.DAY_OF_MONTH)
        mMonthFin = c.get(Calendar.MONTH)
        mYearFin = c.get(Calendar.YEAR)

        // Default range: the last month up to today
        c.add(Calendar.MONTH, -1)
        mDayInicio = c.get(Calendar.DAY_OF_MONTH)
        mMonthInicio = c.get(Calendar.MONTH)
        mYearInicio = c.get(Calendar.YEAR)

        tvFechaInicio.text = String.format("%02d/%02d/%4d",mDayInicio,mMonthInicio+1,mYearInicio)
        tvFechaFin.text = String.format("%02d/%02d/%4d",mDayFin,mMonthFin+1,mYearFin)

        getData()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // Closes this screen and returns true to mark the event as handled.
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun getData(){
        LoadingDialogManager.mSharedInstance.showLoadingDialog(supportFragmentManager)
        var request = OcurrenciaIncidenciasRequest()
        request.fechaInicio = tvFechaInicio.text.toString()
        request.fechaFin = tvFechaFin.text.toString()
        viewModel.postOcurrenciaIncidencias(request)
    }

    override fun onIncidenciaSelected(data: OcurrenciaIncidenciasResponseData, position: Int) {
        // The activity is passed as the listener, so the rating chosen in the dialog comes back
        // through onCalificacionSelected.
        var fragment = OcurrenciaCalificarDialogFragment(this,data)
        fragment.show(supportFragmentManager, fragment::class.java.name)
    }

    override fun onCalificacionSelected(data: OcurrenciaIncidenciasResponseData, calificacion: Int) {
        LoadingDialogManager.mSharedInstance.showLoadingDialog(supportFragmentManager)
        var request = OcurrenciaIncidenciaRequest()
        // The rating is sent as a string along with the id of the selected row; the reply arrives
        // on registrarCalificacionLiveData, whose observer reloads the list.
        request.calificacion = calificacion.toString()
        request.id = data.id
        viewModel.postOcurrenciaIncidencia(request)
    }

}
