/*
 * Backs a vehicle autocomplete dropdown by keeping the full vehicle list and a separate current
 * list that count, item, id and row-view lookups all read. The filter matches the typed text
 * case-insensitively as a substring of each vehicle's plate or alias. Null or empty text brings
 * back the full list. Publishing a result swaps the current list and tells the dropdown to redraw.
 */
package com.galvebex.tracklogevo.ui.fragment.map.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView

import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponseData

import java.util.ArrayList
import java.util.Locale

class VehicleAutocompleteAdapter(
    context: Context,
    private val layoutResource: Int,
    private val allData: List<VehiculoResponseData>
) : ArrayAdapter<VehiculoResponseData>(context, layoutResource, allData), Filterable {
    /**
     * The list shown in the dropdown. It starts as allData and is replaced on every
     * publishResults, so the overrides here index it instead of the superclass storage.
     */
    private var list = allData

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): VehiculoResponseData {
        return list[position]
    }

    /**
     * The row id is the vehicle's id field converted to Long.
     */
    override fun getItemId(position: Int): Long {
        return list[position].id.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused and only a null convertView causes inflation. The layout's root
        // must be a LinearLayout or the cast fails.
        var view = convertView as LinearLayout?
        if (view == null) {
            val inflater = LayoutInflater.from(context)
            view = inflater.inflate(layoutResource, parent, false) as LinearLayout
        }

        val tvPlaca = view.findViewById<AppCompatTextView>(R.id.tvPlaca)
        val tvAlias = view.findViewById<AppCompatTextView>(R.id.tvAlias)

        tvPlaca.text = list[position].placa
        tvAlias.text = list[position].alias

        return view
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val prefix = constraint?.toString()?.lowercase(Locale.getDefault())
                val results = FilterResults()
                val filteredList: MutableList<VehiculoResponseData> = ArrayList<VehiculoResponseData>()
                // Null or empty text restores the whole list rather than giving an empty result.
                if (prefix == null || prefix.isEmpty()) {
                    results.values = allData
                } else {
                    // Match on plate or alias, case-insensitively
                    for (data in allData) {
                        val placa = data.placa.lowercase(Locale.getDefault())
                        // A null alias counts as empty, so only the plate can match. Matching uses
                        // contains, not startsWith: typed "ab1" matches plate "XAB123".
                        val alias = (data.alias ?: "").lowercase(Locale.getDefault())
                        if (placa.contains(prefix) || alias.contains(prefix)) {
                            filteredList.add(data)
                        }
                    }
                    results.values = filteredList
                }
                return results
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults) {
                // Replaces the list read by getCount, getItem and getView before the redraw, so
                // positions stay consistent with the new result.
                list = results.values as List<VehiculoResponseData>
                notifyDataSetChanged()
            }
        }
    }
}
