/*
 * Shows detailed-report entries in a RecyclerView. The caller fills the public list and notifies
 * the adapter. Each row inflates row_reporte_detallado and shows the entry's time, event, location
 * and speed.
 */
package com.galvebex.tracklogevo.ui.activity.reporte_detallado.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView

import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.response.reporte.detallado.ReporteDetalladoResponseData

import java.text.SimpleDateFormat
import java.util.Locale

class ReporteDetalladoRecyclerAdapter(val context: Context) : RecyclerView.Adapter<ReporteDetalladoRecyclerAdapter.ViewHolder>() {
    /**
     * The adapter reads this list in place and never copies it, so the owner must call a notify
     * method after changing it for the rows to refresh.
     */
    var list: MutableList<ReporteDetalladoResponseData> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context), parent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position indexes straight into list, so list must not shrink without a notify before
        // the next bind.
        holder.bind(position, list[position])
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Looks up the row's views once, when the holder is created, so bind only assigns text to
     * them.
     */
    class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.row_reporte_detallado, parent, false)) {

        private val clCoordinator = itemView.findViewById<CoordinatorLayout>(R.id.clCoordinator)
        private val tvHora = itemView.findViewById<AppCompatTextView>(R.id.tvHora)
        private val tvEvento = itemView.findViewById<AppCompatTextView>(R.id.tvEvento)
        private val tvUbicacion = itemView.findViewById<AppCompatTextView>(R.id.tvUbicacion)
        private val tvVelocidad = itemView.findViewById<AppCompatTextView>(R.id.tvVelocidad)


        fun bind(position: Int, data: ReporteDetalladoResponseData) {
            // fecha is parsed with this fixed 14-character pattern and reformatted as 24-hour
            // HH:mm. For example, a time part of 130500 is shown as 13:05. A fecha that doesn't
            // match the pattern makes parse throw, so no time is shown.
            val inputFormat = SimpleDateFormat("YYYYMMDDHHmmss", Locale.getDefault())
            val outputFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
            val d = inputFormat.parse(data.fecha)
            tvHora.text = outputFormat.format(d!!)
            tvEvento.text = data.evento
            tvUbicacion.text = data.ubicacion
            tvVelocidad.text = data.velocidad
        }
    }
}
