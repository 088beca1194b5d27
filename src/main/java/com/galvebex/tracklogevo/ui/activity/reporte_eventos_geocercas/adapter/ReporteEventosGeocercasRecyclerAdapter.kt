/*
 * Shows geofence report rows in a RecyclerView: each item in list is bound to an inflated row with
 * its geofence name, entry and exit texts, and its stay time turned from minutes into an
 * hours:minutes label. The owner fills list directly, and because the adapter does not watch that
 * list, it must call a notify method afterwards for rows to refresh.
 */
package com.galvebex.tracklogevo.ui.activity.reporte_eventos_geocercas.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView

import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.response.reporte.reporte_geocerca.ReporteGeocercaResponseData

class ReporteEventosGeocercasRecyclerAdapter(val context: Context) : RecyclerView.Adapter<ReporteEventosGeocercasRecyclerAdapter.ViewHolder>() {
    /**
     * Owned and edited by the hosting screen; getItemCount and onBindViewHolder read it as it
     * stands at bind time.
     */
    var list: MutableList<ReporteGeocercaResponseData> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater,parent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(position,list[position])
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the row itself; the child
     * views are looked up once per holder and reused across binds.
     */
    class ViewHolder(inflater: LayoutInflater,parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.row_reporte_reporte_geocerca, parent, false)){
        private val clCoordinator : CoordinatorLayout = itemView.findViewById(R.id.clCoordinator)
        private val tvGeocerca : AppCompatTextView = itemView.findViewById(R.id.tvGeocerca)
        private val tvIngreso : AppCompatTextView = itemView.findViewById(R.id.tvIngreso)
        private val tvSalida : AppCompatTextView = itemView.findViewById(R.id.tvSalida)
        private val tvPermanencia : AppCompatTextView = itemView.findViewById(R.id.tvPermanencia)


        fun bind(position: Int, data: ReporteGeocercaResponseData){

            // permanencia is given in minutes
            val duration: Int = data.permanencia.toInt()
            // For 135 minutes this gives 2 hours and 15 minutes, shown as "02:15 Hrs"; 1500
            // minutes gives "25:00 Hrs", since %02d only pads and never caps.
            val hours = duration / 60
            val minutes = duration % 60
            tvGeocerca.text = data.geocerca
            tvIngreso.text = data.ingreso
            tvSalida.text = data.salida
            tvPermanencia.text = String.format("%02d:%02d Hrs",hours,minutes)

        }

    }
}
