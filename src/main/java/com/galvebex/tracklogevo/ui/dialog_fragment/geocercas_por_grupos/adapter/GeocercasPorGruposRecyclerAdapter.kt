/*
 * Shows geofences as a list of names that can be selected. list gives the rows and their order,
 * and mGeocercasHashmap, keyed by geofence id, holds each entry's selected flag. Binding reads the
 * flag to style the row. A tap writes the flag back into the map and redraws the rows it affects,
 * so the map holds the selection state.
 */
package com.galvebex.tracklogevo.ui.dialog_fragment.geocercas_por_grupos.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.response.geocerca.GeocercaResponseData

class GeocercasPorGruposRecyclerAdapter(val context:Context) : RecyclerView.Adapter<GeocercasPorGruposRecyclerAdapter.ViewHolder>() {
    var list: MutableList<GeocercaResponseData> = ArrayList()
    /**
     * Must be assigned before the first bind and must hold a key for every id in list, because a
     * missing id makes the !! lookups throw. The map is mutated in place, so whoever assigned it
     * sees every change made here.
     */
    lateinit var mGeocercasHashmap :HashMap<Int,Pair<GeocercaResponseData,Boolean>>
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data: GeocercaResponseData = list.get(position)

        holder.tvName.text =
            data.nombre

        // Selected entries are drawn blue and bold, unselected ones grey and normal. The normal
        // face is made from the row's current one, which a recycled row may have made bold.
        if (mGeocercasHashmap[data.id]!!.second){
            holder.tvName.setTextColor(ContextCompat.getColor(context, R.color.tracklogBlue))
            holder.tvName.setTypeface(holder.tvName.getTypeface(), Typeface.BOLD)
        }else{
            holder.tvName.setTextColor(ContextCompat.getColor(context, R.color.grey))
            holder.tvName.setTypeface(Typeface.create(holder.tvName.getTypeface(), Typeface.NORMAL));
        }

        holder.clCoordinator.setOnClickListener {
            // The entry with id -1 selects every other entry and unselects itself
            if (data.id==-1){
                // Every entry in the map is rewritten, including ids not currently in list.
                // setValue replaces the pair in place without changing the map's keys.
                for(entry in mGeocercasHashmap.entries){
                    if (entry.value.first.id==-1){
                        entry.setValue(Pair(entry.value.first,false))
                    }else{
                        entry.setValue(Pair(entry.value.first,true))
                    }
                }
                // Any row may have changed, so the whole list is rebound.
                notifyDataSetChanged()
            }else{
                // Only this entry is toggled, e.g. (data, false) becomes (data, true), and the
                // stored pair takes this row's data object.
                mGeocercasHashmap.put(data.id,(Pair(data,!mGeocercasHashmap[data.id]!!.second)))
                notifyItemChanged(position)
            }
        }

    }

    override fun getItemCount(): Int {
        return list.size
    }


    class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.row_geocercas_grupos, parent, false)) {
        var clCoordinator: CoordinatorLayout = itemView.findViewById(R.id.clCoordinator)
        var tvName: AppCompatTextView = itemView.findViewById(R.id.tvName)


        fun bind(context: Context, data: String, mGruposHashmap: HashMap<String, Boolean>) {

        }


    }
}
