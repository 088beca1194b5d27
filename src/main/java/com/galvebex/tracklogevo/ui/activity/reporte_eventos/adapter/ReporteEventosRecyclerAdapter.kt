/*
 * Shows event report rows in a RecyclerView, one row per entry of the public list. Data flows from
 * list through onBindViewHolder into ViewHolder.bind, which fills the hour, detail and type text
 * views. The adapter never notifies itself, so whoever replaces or edits list must call a notify
 * method afterwards.
 */
package com.galvebex.tracklogevo.ui.activity.reporte_eventos.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.response.reporte.evento.ReporteEventosResponseData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ReporteEventosRecyclerAdapter(
    val context: Context
) : RecyclerView.Adapter<ReporteEventosRecyclerAdapter.ViewHolder>() {

    var list: MutableList<ReporteEventosResponseData> = arrayListOf()

    class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.row_reporte_eventos, parent, false)) {

        private var clCoordinator: CoordinatorLayout = itemView.findViewById(R.id.clCoordinator)
        private var tvHora: AppCompatTextView = itemView.findViewById(R.id.tvHora)
        private var tvDetalle: AppCompatTextView = itemView.findViewById(R.id.tvDetalle)
        private var tvTipo: AppCompatTextView = itemView.findViewById(R.id.tvTipo)

        fun bind(position: Int, data: ReporteEventosResponseData) {
            // Formats hours and minutes in the device's default locale and time zone.
            val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
            
            // Zero or negative timestamps are treated as missing and shown as a dash.
            if (data.fechaEntrada > 0L) {
                // fechaEntrada is in seconds
                val date = Date(data.fechaEntrada * 1000)
                // For example, 3600 seconds becomes 3,600,000 ms, which shows as 01:00 in a UTC
                // time zone.
                tvHora.text = sdf.format(date)
            } else {
                tvHora.text = "-"
            }

            tvDetalle.text = data.nombrePunto ?: "-"
            
            // "geocerca" in any letter case gives the Geocerca label; every other value falls
            // through to Velocidad.
            if (data.tipoEvento.equals("GEOCERCA", ignoreCase = true)) {
                tvTipo.text = "Geocerca"
            } else {
                tvTipo.text = "Velocidad"
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position indexes list directly, so list must not shrink before a matching notify
        // call.
        holder.bind(position, list[position])
    }

    override fun getItemCount(): Int = list.size
}
