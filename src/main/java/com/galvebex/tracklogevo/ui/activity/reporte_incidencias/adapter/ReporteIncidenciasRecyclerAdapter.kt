/*
 * Shows incident reports in a RecyclerView, one row per item with plate, description, creation
 * date and state. onBindViewHolder takes the item at each position from `list` and hands it, with
 * its position and the listener, to ViewHolder.bind, which fills the row. Rows whose state is not
 * "Finalizado" show a rating text that calls the listener when tapped; finished rows show a rating
 * image chosen by calificacion instead.
 */
package com.galvebex.tracklogevo.ui.activity.reporte_incidencias.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.response.ocurrencia.OcurrenciaIncidenciasResponseData

class ReporteIncidenciasRecyclerAdapter(
    val context: Context,
    val listener: ReporteIncidenciasListener
) : RecyclerView.Adapter<ReporteIncidenciasRecyclerAdapter.ViewHolder>() {

    companion object {
        /**
         * Compared ignoring case, so "FINALIZADO" or "finalizado" also count as finished.
         */
        private const val FINALIZADO = "Finalizado"
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the row view itself.
     */
    class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(
        inflater.inflate(
            R.layout.row_reporte_incidencias,
            parent,
            false
        )
    ) {

        private val clCoordinator: CoordinatorLayout = itemView.findViewById(R.id.clCoordinator)
        private val tvPlaca: AppCompatTextView = itemView.findViewById(R.id.tvPlaca)
        private val tvIncidencia: AppCompatTextView = itemView.findViewById(R.id.tvIncidencia)
        private val tvFecha: AppCompatTextView = itemView.findViewById(R.id.tvFecha)
        private val tvEstado: AppCompatTextView = itemView.findViewById(R.id.tvEstado)
        private val tvCalificacion: AppCompatTextView = itemView.findViewById(R.id.tvCalificacion)
        private val ivCalificacion: AppCompatImageView = itemView.findViewById(R.id.ivCalificacion)

        /**
         * The position given here is captured by the click lambda, so the listener receives the
         * index the row had when it was last bound.
         */
        fun bind(position: Int, data: OcurrenciaIncidenciasResponseData, listener: ReporteIncidenciasListener) {
            tvPlaca.text = data.placa
            tvIncidencia.text = data.descripcion
            tvFecha.text = data.fechaCreacion
            tvEstado.text = data.estado

            // Each branch sets both visibilities, so a recycled row never keeps the other branch's
            // view showing; for example, estado "finalizado" takes the image branch and any other
            // text takes the rating-text branch.
            if (!data.estado.equals(FINALIZADO, ignoreCase = true)) {
                tvCalificacion.visibility = View.VISIBLE
                ivCalificacion.visibility = View.GONE
                tvCalificacion.setOnClickListener {
                    listener.onIncidenciaSelected(data, position)
                }
            } else {
                ivCalificacion.visibility = View.VISIBLE
                tvCalificacion.visibility = View.GONE

                // A calificacion outside 1 to 5 shows no image, rather than what a recycled row
                // last showed.
                when {
                    data.calificacion == 1 -> {
                        ivCalificacion.setImageResource(R.drawable.img_incidencia_1)
                    }
                    data.calificacion == 2 -> {
                        ivCalificacion.setImageResource(R.drawable.img_incidencia_2)
                    }
                    data.calificacion == 3 -> {
                        ivCalificacion.setImageResource(R.drawable.img_incidencia_3)
                    }
                    data.calificacion == 4 -> {
                        ivCalificacion.setImageResource(R.drawable.img_incidencia_4)
                    }
                    data.calificacion == 5 -> {
                        ivCalificacion.setImageResource(R.drawable.img_incidencia_5)
                    }
                    else -> ivCalificacion.setImageDrawable(null)
                }
            }



        }

    }

    /**
     * Read by getItemCount and onBindViewHolder; assigning or editing it does not refresh the view
     * by itself, so callers must notify the adapter afterwards.
     */
    var list: MutableList<OcurrenciaIncidenciasResponseData> = mutableListOf()

    /**
     * Called only from the rating text of rows that are not finished, with the bound item and its
     * position.
     */
    interface ReporteIncidenciasListener {
        fun onIncidenciaSelected(data: OcurrenciaIncidenciasResponseData, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(position, list[position], listener)
    }

    override fun getItemCount(): Int = list.size


}
