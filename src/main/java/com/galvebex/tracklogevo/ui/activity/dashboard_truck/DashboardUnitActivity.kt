/*
 * Shows one vehicle's dashboard for today. It reads plate and vehicle id from the launching
 * intent, sends the request through DashboardUnitViewModel and shows a loading dialog. The
 * observer, registered before the request, then fills a donut chart from the average time and
 * writes panic count, distance, excesses and average speed.
 */
package com.galvebex.tracklogevo.ui.activity.dashboard_truck

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.request.historial.HistorialRequest
import com.galvebex.tracklogevo.ui.dialog_fragment.loading.LoadingDialogManager
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.PercentFormatter
import kotlinx.android.synthetic.main.activity_dashboard_truck.*
import java.text.SimpleDateFormat
import java.util.Date

class DashboardUnitActivity : AppCompatActivity() {

    private lateinit var viewModel: DashboardUnitViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard_truck)

        setSupportActionBar(toolbar)
        title = ""
        // The !! relies on the toolbar set just above becoming the action bar; the Up arrow it
        // enables is handled in onOptionsItemSelected.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        //Inicia el ViewModel
        viewModel = ViewModelProviders.of(this).get(DashboardUnitViewModel::class.java)

        //Observador de llamadas del ViewModel
        viewModel.liveData.observe(this, Observer { it ->
            //ocultar carga
            LoadingDialogManager.mSharedInstance.dismissLoadingDialog()

            // The dialog is dismissed even for a null response, so the loading state clears while
            // the chart and texts keep their previous content.
            if (it != null) {

                //Construccion de grafica Donut
                val entries = ArrayList<PieEntry>()
                entries.add(PieEntry(it.result.tiempoPromedio.toFloat()))
                // The two slices always sum to 1440, so the first slice's share is
                // tiempoPromedio/1440; for example 360 gives slices 360 and 1080, a quarter and
                // three quarters of the ring.
                entries.add(PieEntry(1440.0f - it.result.tiempoPromedio.toFloat()))
                val dataSet = PieDataSet(entries, "") // add entries to dataset
                val pieColors = ArrayList<Int>()
                pieColors.add(ContextCompat.getColor(this, R.color.white))
                pieColors.add(ContextCompat.getColor(this, R.color.tracklogBlueLight))
                dataSet.setColors(pieColors)
                val piedata = PieData(dataSet)
                piedata.setValueFormatter(PercentFormatter(pieChart))
                piedata.setValueTextSize(12f)
                // Text colors pair with slice colors by index: the white first slice gets blue
                // text, the light blue second slice gets white text.
                piedata.setValueTextColors(arrayListOf(ContextCompat.getColor(this, R.color.tracklogBlue), ContextCompat.getColor(this, R.color.white)))
                pieChart.setData(piedata)
                pieChart.setHoleRadius(80f)
                pieChart.setHoleColor(ContextCompat.getColor(this, R.color.tracklogBlue))
                pieChart.setTransparentCircleColor(ContextCompat.getColor(this, R.color.black))
                pieChart.setVisibility(View.VISIBLE)
                pieChart.setTouchEnabled(false)
                pieChart.highlightValues(null)
                pieChart.description.text = ""
                pieChart.legend.isEnabled = false
                pieChart.invalidate()

                //Identificadores en Vista
                tvAlarmas.text = "Pánico " + it.result.panico
                // Without an explicit locale the device default applies, so the decimal separator
                // may be a comma.
                tvDistancia.text = String.format("%.2f", it.result.distancia) + " Kms"
                tvExcesos.text = "Excesos " + it.result.excesos
                tvVelocidad.text = it.result.velocidadPromedio.toString() + " Kph"

                //ocultar carga
                LoadingDialogManager.mSharedInstance.dismissLoadingDialog()
            }
        })

        if (intent != null) {
            if (intent.extras != null) {
                // Without extras no request is made and no loading dialog appears.
                val placa = intent.extras!!.getString("placa")
                tvPlaca.text = placa
                val sdf = SimpleDateFormat("yyyy-MM-dd")

                val idVehiculo = intent.extras!!.getString("idVehiculo")
                val request = HistorialRequest()
                // idVehiculo must be present; the !! throws if it is missing.
                request.idVehiculo = idVehiculo!!
                // fecha is the current date as yyyy-MM-dd in the device's default time zone.
                request.fecha = sdf.format(Date())

                viewModel.postDashboardUnidad(request)

                // Showing the dialog after launching is safe because postValue delivers on the
                // main thread only after onCreate returns, so the observer's dismiss runs after
                // this show.
                LoadingDialogManager.mSharedInstance.showLoadingDialog(supportFragmentManager)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                this.finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
