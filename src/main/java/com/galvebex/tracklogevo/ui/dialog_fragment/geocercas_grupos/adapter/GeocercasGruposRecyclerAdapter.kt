/*
 * Shows group names as rows whose bold blue or plain grey styling mirrors a shared
 * name-to-selected map, and flips that map when a row is tapped. The owner must assign
 * mGruposHashmap before the first bind and fill list with names that are all keys in it. The map
 * is edited in place, so the owner reads the selections back from the same instance.
 */
package com.galvebex.tracklogevo.ui.dialog_fragment.geocercas_grupos.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galvebex.tracklogevo.R

class GeocercasGruposRecyclerAdapter (val context: Context): RecyclerView.Adapter<GeocercasGruposRecyclerAdapter.ViewHolder>() {
    lateinit var mGruposHashmap: HashMap<String, Boolean>
    var list: List<String> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return ViewHolder(layoutInflater, parent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = list[position]
        holder.tvName.text = data
        // Both branches set colour and typeface because recycled holders keep the previous row's
        // styling; the normal face is made from the bold one, which setTypeface alone would keep.
        if (mGruposHashmap[data]!!){
            holder.tvName.setTextColor(ContextCompat.getColor(context, R.color.tracklogBlue))
            holder.tvName.setTypeface(holder.tvName.typeface, Typeface.BOLD)
        }else{
            holder.tvName.setTypeface(Typeface.create(holder.tvName.typeface, Typeface.NORMAL))
            holder.tvName.setTextColor(ContextCompat.getColor(context, R.color.grey))
        }

        holder.clCoordinator.setOnClickListener {
            if(position == 0){
                for(mGrupo in mGruposHashmap){
                    if(mGrupo.key == "TODOS"){
                        mGrupo.setValue(false)
                    }else{
                        mGrupo.setValue(true)
                    }
                }
                notifyDataSetChanged()
            }else{
                // Any other row inverts only its own entry and redraws that row; position is the
                // value captured when this listener was bound.
                mGruposHashmap[data] = !(mGruposHashmap[data]!!)
                notifyItemChanged(position)
            }
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.row_geocercas_grupos, parent, false)) {
        var clCoordinator : CoordinatorLayout
        var tvName : AppCompatTextView

        fun bind(
            context: Context,
            data: String,
            mGruposHashmap: HashMap<String, Boolean>
        ) {

        }

        init {
            clCoordinator = itemView.findViewById(R.id.clCoordinator) as CoordinatorLayout
            tvName = itemView.findViewById(R.id.tvName) as AppCompatTextView
        }
    }
}
