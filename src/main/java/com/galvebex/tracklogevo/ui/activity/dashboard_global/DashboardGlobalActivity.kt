/*
 * Shows a fleet dashboard from one server call. onCreate registers a LiveData observer, shows a
 * loading dialog, and then asks the view model to post the request. When a value arrives, the
 * observer closes the dialog and fills the text views and three MPAndroidChart charts from its
 * result. The rlStart button finishes this screen and restarts MainActivity as the root of a new
 * task.
 */
package com.galvebex.tracklogevo.ui.activity.dashboard_global

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.response.dashboard.global.DashboardGlobalResponseData
import com.galvebex.tracklogevo.ui.activity.main.MainActivity
import com.galvebex.tracklogevo.ui.dialog_fragment.loading.LoadingDialogManager
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.formatter.PercentFormatter
import kotlinx.android.synthetic.main.activity_dashboard_global.*

class DashboardGlobalActivity : AppCompatActivity() {

    // Assigned in onCreate before any other use; as a lateinit property, reading it earlier
    // throws.
    private lateinit var viewModel: DashboardGlobalViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard_global)
        setSupportActionBar(toolbar)
        // An empty title keeps the activity label out of the toolbar.
        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)

        viewModel = ViewModelProviders.of(this).get(DashboardGlobalViewModel::class.java)
        // The observer runs for every value the LiveData emits. A null value only dismisses the
        // loading dialog and leaves the views unchanged.
        viewModel.liveData.observe(this, Observer {

            LoadingDialogManager.mSharedInstance.dismissLoadingDialog()
            if (it != null) {
                // Shows the sum of the two engine counts, e.g. 12 totalMototApagado plus 30
                // totalMototEncendido shows "42 Unidades".
                tvUnidades.text = "${it.result.totalMototApagado + it.result.totalMototEncendido} Unidades"
                tvAlarmas.text = "Pánico ${it.result.panico}"
                tvDistancia.text = it.result.unidadConMayorPanicos.toString()
                tvExcesos .text = "Excesos ${it.result.excesos}"
                tvVelocidad.text = it.result.unidadConMayorExcesos.toString()

                setupInnerPie(it.result)
                setupOuterPie(it.result)
                setupLinechart(it.result)
            }
        })

        rlStart.setOnClickListener {
            finish()
            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TASK together with NEW_TASK empties the task and makes MainActivity its new
            // root, so Back does not return to this dashboard.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        }


        // The dialog is shown before the request starts, so the observer's dismiss call always has
        // a dialog to close.
        LoadingDialogManager.mSharedInstance.showLoadingDialog(supportFragmentManager)
        viewModel.postDashboardGlobal()

    }

    // Builds a two-slice ring from totalMototApagado and totalMototEncendido, e.g. 12 and 30 fill
    // about 29% and 71% of the circle. Fill colors and text colors match entries by index: entry 0
    // is white with blue text, and entry 1 is light blue with white text.
    private fun setupOuterPie(result : DashboardGlobalResponseData) {
        val pieEntries = ArrayList<PieEntry>()
        pieEntries.add(PieEntry(result.totalMototApagado.toFloat()))
        pieEntries.add(PieEntry(result.totalMototEncendido.toFloat()))

        val pieDataSet = PieDataSet(pieEntries, "")

        val colors = ArrayList<Int>()
        colors.add(ContextCompat.getColor(this, R.color.white))
        colors.add(ContextCompat.getColor(this, R.color.tracklogBlueLight))

        pieDataSet.colors = colors

        val pieData = PieData(pieDataSet)
        pieData.setValueFormatter(PercentFormatter(pieChart_Outter))
        pieData.setValueTextSize(12f)
        pieData.setValueTextColors(arrayListOf<Int>(ContextCompat.getColor(this, R.color.tracklogBlue),ContextCompat.getColor(this, R.color.white)))

        pieChart_Outter.data = pieData


        // holeRadius is a percentage of the chart radius, so 80 leaves a ring 20% of the radius
        // thick.
        pieChart_Outter.holeRadius = 80f
        pieChart_Outter.setHoleColor(ContextCompat.getColor(this, R.color.tracklogBlue))
        pieChart_Outter.setTransparentCircleColor(ContextCompat.getColor(this, R.color.black))




        pieChart_Outter.visibility = View.VISIBLE

        pieChart_Outter.setTouchEnabled(false)
        // Clears any highlight left over from the previous data set.
        pieChart_Outter.highlightValues(null)
        pieChart_Outter.description.text = ""
        pieChart_Outter.legend.isEnabled = false
        // Forces a redraw so the new data appears without a touch or layout pass.
        pieChart_Outter.invalidate()

         }


    // Builds a three-slice ring from totalRegistrosRecientes, totalPosicion and totalUltPosicion,
    // colored pie_inner_1 to pie_inner_3 in that order, with white value text on every slice.
    private fun setupInnerPie(result : DashboardGlobalResponseData) {
        val pieEntries = ArrayList<PieEntry>()
        pieEntries.add(PieEntry(result.totalRegistrosRecientes.toFloat()))
        pieEntries.add(PieEntry(result.totalPosicion.toFloat()))
        pieEntries.add(PieEntry(result.totalUltPosicion.toFloat()))


        val pieDataSet = PieDataSet(pieEntries, "")

        val colors = ArrayList<Int>()
        colors.add(ContextCompat.getColor(this, R.color.pie_inner_1))
        colors.add(ContextCompat.getColor(this, R.color.pie_inner_2))
        colors.add(ContextCompat.getColor(this, R.color.pie_inner_3))
        pieDataSet.colors = colors

        val pieData = PieData(pieDataSet)
        pieData.setValueFormatter(PercentFormatter(pieChart_Inner))
        pieData.setValueTextSize(12f)
        pieData.setValueTextColors(arrayListOf(ContextCompat.getColor(this, R.color.white),ContextCompat.getColor(this, R.color.white),ContextCompat.getColor(this, R.color.white)))

        pieChart_Inner.data = pieData



        pieChart_Inner.holeRadius = 80f
        pieChart_Inner.setHoleColor(ContextCompat.getColor(this, R.color.tracklogBlue))
        pieChart_Inner.setTransparentCircleColor(ContextCompat.getColor(this, R.color.black))



        pieChart_Inner.visibility = View.VISIBLE

        pieChart_Inner.setTouchEnabled(false)
        pieChart_Inner.highlightValues(null)
        pieChart_Inner.description.text = ""
        pieChart_Inner.legend.isEnabled = false
        pieChart_Inner.invalidate()

         }

    private fun setupLinechart(result : DashboardGlobalResponseData)
    {

        val xAxisLabels: ArrayList<String> = ArrayList()
        val entries = ArrayList<Entry>()
        // Newest dates first
        if (result.histograma.size > 1) {
            // Reorders histograma itself in place, comparing fecha as strings. The order therefore
            // follows the text of the dates, and any later reader of result sees the sorted list.
            result.histograma.sortByDescending { it.fecha }
        }
        // position is both the x value of the entry and the index of its label in xAxisLabels, so
        // the two lists stay aligned.
        var position = 0
        result.histograma.forEach {
            // The x value is the list index, so IndexAxisValueFormatter labels x = 2 with
            // xAxisLabels[2].
            entries.add(Entry(position.toFloat(), it.totalActivos.toFloat()))
            xAxisLabels.add(it.fecha)
            position++
        }
        val dataSet = LineDataSet(entries, "")

        dataSet.color = Color.WHITE
        dataSet.setDrawCircles(false)
        dataSet.setDrawValues(false)
        lcLineChart.data = LineData(dataSet)
        // The extra bottom space makes room for the x labels, which are rotated 90 degrees below
        // the chart.
        lcLineChart.setExtraBottomOffset(50f)
        lcLineChart.axisRight.isEnabled = false
        lcLineChart.legend.isEnabled = false
        lcLineChart.axisLeft.textColor = Color.WHITE
        val xAxis = lcLineChart.xAxis
        xAxis.valueFormatter = IndexAxisValueFormatter(xAxisLabels)
        xAxis.setDrawGridLines(false)
        // Asks for one label per point. MPAndroidChart clamps labelCount to the range 2 to 25, so
        // a long histogram still gets at most 25 labels.
        xAxis.labelCount = result.histograma.size
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        // A granularity of 1 keeps labels on whole indexes, so IndexAxisValueFormatter shows each
        // fecha once instead of repeating it at fractional positions.
        xAxis.granularity = 1f
        xAxis.labelRotationAngle = 90f
        xAxis.textColor = Color.WHITE
        lcLineChart.invalidate()

    }

}
