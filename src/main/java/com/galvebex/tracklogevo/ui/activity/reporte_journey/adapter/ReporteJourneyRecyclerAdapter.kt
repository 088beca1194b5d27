/*
 * Shows journey report records as list rows. Each record pairs a start report and an end report
 * with the distance and time between them. onCreateViewHolder inflates row_reporte_journey.
 * onBindViewHolder passes the item at that position in list to ViewHolder.bind, which fills the
 * row's text views and motor colours.
 */
package com.galvebex.tracklogevo.ui.activity.reporte_journey.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView

import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.response.reporte.journey.ReporteJourneyResponseData
import com.galvebex.tracklogevo.util.CustomDateFormatter

import java.util.ArrayList

class ReporteJourneyRecyclerAdapter(val context: Context) : RecyclerView.Adapter<ReporteJourneyRecyclerAdapter.ViewHolder>() {

    /**
     * Read directly by getItemCount and onBindViewHolder, so whoever replaces or edits this list
     * must also notify the adapter for the rows to change.
     */
    var list: MutableList<ReporteJourneyResponseData> = ArrayList()

    class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.row_reporte_journey, parent, false)) {
        private val clCoordinator: CoordinatorLayout = itemView.findViewById(R.id.clCoordinator)

        // TextViews
        private val tvFecha_1: AppCompatTextView = itemView.findViewById(R.id.tvFecha_1)
        private val tvFecha_2: AppCompatTextView = itemView.findViewById(R.id.tvFecha_2)
        private val tvMotor_1: AppCompatTextView = itemView.findViewById(R.id.tvMotor_1)
        private val tvMotor_2: AppCompatTextView = itemView.findViewById(R.id.tvMotor_2)
        private val tvEvento_1: AppCompatTextView = itemView.findViewById(R.id.tvEvento_1)
        private val tvEvento_2: AppCompatTextView = itemView.findViewById(R.id.tvEvento_2)
        private val tvDistancia: AppCompatTextView = itemView.findViewById(R.id.tvDistancia)
        private val tvTiempo: AppCompatTextView = itemView.findViewById(R.id.tvTiempo)

        fun bind(position: Int, data: ReporteJourneyResponseData) {

            tvFecha_1.text = CustomDateFormatter.formatTime(data.reporte_1.fecha)
            tvFecha_2.text = CustomDateFormatter.formatTime(data.reporte_2.fecha)

            // The motor text is the second space-separated word of evento, with its first letter
            // upper-cased; for example "Motor encendido" shows "Encendido".
            tvMotor_1.text = data.reporte_1.evento.split(" ")[1].capitalize()
            tvMotor_2.text = data.reporte_2.evento.split(" ")[1].capitalize()

            tvEvento_1.text = data.reporte_1.ubicacion
            tvEvento_2.text = data.reporte_2.ubicacion

            // Rounds to no decimals and pads to width 2 using the default locale, so 12.6 gives
            // "13 Kms." and 5.2 gives " 5 Kms.".
            tvDistancia.text = String.format("%2.0f", data.distancia) + " Kms."

            // tiempo is treated as a count of minutes: its remainder after dividing by 60 becomes
            // the minutes, padded to two digits.
            var minutos = (data.tiempo.toInt() % 60).toString()
            minutos = (if (minutos.length == 1) "0" + minutos else minutos)
            // The hours are the whole quotient, so 135 gives "2:15 Hrs." and 65 gives "1:05 Hrs.".
            tvTiempo.text = (data.tiempo.toInt() / 60).toString() + ":" + minutos + " Hrs."

            // Color
            if (data.reporte_1.evento.split(" ")[1] == "Encendido") tvMotor_1.setTextColor(Color.parseColor("#00ff00"))
            else tvMotor_1.setTextColor(Color.parseColor("#ff0000"))

            // The check uses the raw word, before capitalizing, so only an exact "Encendido" is
            // green and any other word is red.
            if (data.reporte_2.evento.split(" ")[1] == "Encendido") tvMotor_2.setTextColor(Color.parseColor("#00ff00"))
            else tvMotor_2.setTextColor(Color.parseColor("#ff0000"))

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReporteJourneyRecyclerAdapter.ViewHolder = ViewHolder(LayoutInflater.from(parent.context), parent)

    override fun onBindViewHolder(holder: ReporteJourneyRecyclerAdapter.ViewHolder, position: Int) = holder.bind(position, list[position])

    override fun getItemCount(): Int = list.size

}
