/*
 * Shows each GeocercaResponseData in list as a row_geocerca row with its nombre and grupo. Taps on
 * the row, the edit icon and the delete icon go to a GeocercaListener with the item and its
 * position. The caller fills list and must notify the adapter, since nothing here signals changes.
 */
package com.galvebex.tracklogevo.ui.fragment.geocerca.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.response.geocerca.GeocercaResponseData

class GeocercaRecyclerAdapter(val context: Context, val listener: GeocercaListener) :
    RecyclerView.Adapter<GeocercaRecyclerAdapter.ViewHolder>() {
    /**
     * This list is public and mutable. A replaced or edited list needs a matching notify call, or
     * getItemCount and onBindViewHolder read items the RecyclerView has not been told about.
     */
    var list: MutableList<GeocercaResponseData> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(position, list[position], listener)
    }

    override fun getItemCount(): Int = list.size

    class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.row_geocerca, parent, false)) {
        private var clCoordinator: CoordinatorLayout
        private var tvName: AppCompatTextView
        private var tvGroup: AppCompatTextView
        private var ivEdit: AppCompatImageView
        private var ivDelete: AppCompatImageView

        init {

            // Views are looked up once per holder, so rebinding during scroll only sets text and
            // listeners.
            clCoordinator = itemView.findViewById(R.id.clCoordinator)
            tvName = itemView.findViewById(R.id.tvName)
            tvGroup = itemView.findViewById(R.id.tvGroup)
            ivEdit = itemView.findViewById(R.id.ivEdit)
            ivDelete = itemView.findViewById(R.id.ivDelete)
        }

        fun bind(
            position: Int,
            data: GeocercaResponseData,
            listener: GeocercaListener
        ) {
            // Listeners are replaced on each bind, so a recycled holder reports its current item.
            // The position is captured at bind time and can go stale if items move without a
            // rebind.
            clCoordinator.setOnClickListener { listener.onGeocercaSelected(data, position) }
            tvName.text = data.nombre
            tvGroup.text = data.grupo

            ivEdit.setOnClickListener { listener.onGeocercaEditSelected(data, position) }
            ivDelete.setOnClickListener { listener.onGeocercaDeleteSelected(data, position) }
        }
    }

    /**
     * Each callback gets the tapped item and its bind-time position.
     */
    interface GeocercaListener {
        fun onGeocercaDeleteSelected(data: GeocercaResponseData, position: Int)
        fun onGeocercaEditSelected(data: GeocercaResponseData, position: Int)
        fun onGeocercaSelected(data: GeocercaResponseData, position: Int)
    }
}
