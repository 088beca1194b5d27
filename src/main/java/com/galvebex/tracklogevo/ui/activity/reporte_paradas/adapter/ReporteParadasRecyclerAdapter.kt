/*
 * Binds each ReporteJourneyResponseData in list to a row_reporte_paradas row. list is a plain var,
 * so whoever replaces or changes it must notify the adapter itself.
 */
package com.galvebex.tracklogevo.ui.activity.reporte_paradas.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.response.reporte.journey.ReporteJourneyResponseData
import com.galvebex.tracklogevo.util.CustomDateFormatter

import java.util.ArrayList

/**
 * One row per stop: when it began and ended, where, and how long it lasted (tiempo, in minutes).
 */
class ReporteParadasRecyclerAdapter(val context: Context) : RecyclerView.Adapter<ReporteParadasRecyclerAdapter.ViewHolder>() {

    var list: MutableList<ReporteJourneyResponseData> = ArrayList()

    class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.row_reporte_paradas, parent, false)) {
        private val tvHoraInicio: AppCompatTextView = itemView.findViewById(R.id.tvHoraInicio)
        private val tvHoraFin: AppCompatTextView = itemView.findViewById(R.id.tvHoraFin)
        private val tvUbicacion: AppCompatTextView = itemView.findViewById(R.id.tvUbicacion)
        private val tvTiempo: AppCompatTextView = itemView.findViewById(R.id.tvTiempo)

        fun bind(data: ReporteJourneyResponseData) {
            // The stop starts at reporte_1's time and ends at reporte_2's, and its location is
            // taken from reporte_1 only.
            tvHoraInicio.text = CustomDateFormatter.formatTime(data.reporte_1.fecha)
            tvHoraFin.text = CustomDateFormatter.formatTime(data.reporte_2.fecha)
            tvUbicacion.text = data.reporte_1.ubicacion
            // Whole hours, then the remaining minutes padded to two digits: tiempo 135 gives 135 /
            // 60 = 2 and 135 % 60 = 15, shown as "2:15 Hrs."; tiempo 5 gives "0:05 Hrs.".
            tvTiempo.text = String.format("%d:%02d Hrs.", data.tiempo.toInt() / 60, data.tiempo.toInt() % 60)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(LayoutInflater.from(parent.context), parent)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(list[position])

    override fun getItemCount(): Int = list.size
}
