/*
 * Drives a swipeable RecyclerView of vehicle rows. The adapter keeps `list`, the rows on screen,
 * and `listOriginal`, a master copy that the adapter itself never fills, so the owner has to
 * populate both. `search` rebuilds `list` from `listOriginal` by plate or alias, and `filter`
 * sorts both lists by the same key, so a later search keeps the chosen order. Each ViewHolder
 * shows plate, driver, date, an engine image and a colour band based on the age of the last
 * report, and forwards taps to a VehicleListener. Swiping left pins a row and right unpins it, and
 * binding reapplies the slide from `isPinned`.
 */
package com.galvebex.tracklogevo.ui.fragment.vehicles.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponseData
import com.galvebex.tracklogevo.util.CustomDateFormatter
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDoNothing
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder

import java.util.Date

class VehicleRecyclerAdapter(
    val context: Context,
    val listener: VehicleListener
) : RecyclerView.Adapter<VehicleRecyclerAdapter.ViewHolder>(),
    SwipeableItemAdapter<VehicleRecyclerAdapter.ViewHolder> {

    /**
     * Rows on screen: getItemCount, binding and every swipe callback index into this list, so
     * positions always refer to the filtered view.
     */
    var list: MutableList<VehiculoResponseData> = mutableListOf()
    /**
     * Master copy that `search` reads from and never shrinks; `filter` sorts it alongside `list`.
     */
    var listOriginal: MutableList<VehiculoResponseData> = mutableListOf()

    init {
        // Stable IDs come from getItemId below, which returns the row position.
        setHasStableIds(true)
    }

    /**
     * Each callback receives the item and the position captured when the row was last bound.
     */
    interface VehicleListener {
        fun onMapSelected(data: VehiculoResponseData, position: Int)
        fun onReporteSelected(data: VehiculoResponseData, position: Int)
        fun onDashboardSelected(data: VehiculoResponseData, position: Int)
        fun onConfiguracionSelected(data: VehiculoResponseData, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater, parent)
    }

    /**
     * The slide amount is set on every bind so a recycled holder does not keep the previous row's
     * offset. Pinned rows are pushed fully off to the left, and all others return to zero.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = list[position]
        holder.bind(context, position, data, listener)
        if (data.isPinned)
            holder.setSwipeItemHorizontalSlideAmount(SwipeableItemConstants.OUTSIDE_OF_THE_WINDOW_LEFT)
        else
            holder.setSwipeItemHorizontalSlideAmount(0.0f)
    }

    override fun getItemCount(): Int = list.size

    override fun onGetSwipeReactionType(holder: ViewHolder, position: Int, x: Int, y: Int): Int {
        // allowed swipe reactions for every row
        return SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_H
    }

    override fun onSetSwipeBackground(holder: ViewHolder, position: Int, type: Int) {
    }

    /**
     * Redrawing the whole list rebinds every row, which resets each row's slide from its
     * `isPinned` flag.
     */
    override fun onSwipeItemStarted(holder: ViewHolder, position: Int) {
        notifyDataSetChanged()
    }

    /**
     * A left swipe pins the row, and the move-to-swiped-direction action keeps it slid away. A
     * right swipe clears the flag without a slide action. Any other result leaves the flag
     * unchanged.
     */
    override fun onSwipeItem(holder: ViewHolder, position: Int, result: Int): SwipeResultAction {
        return when (result) {
            // pin the item
            SwipeableItemConstants.RESULT_SWIPED_LEFT -> {
                // The item objects are shared with `listOriginal`, because search copies
                // references, so the pin survives a later search.
                list[position].isPinned = true
                object : SwipeResultActionMoveToSwipedDirection() {}
            }
            // unpin the item
            SwipeableItemConstants.RESULT_SWIPED_RIGHT -> {
                list[position].isPinned = false
                SwipeResultActionDoNothing()
            }
            else -> {
                SwipeResultActionDoNothing()
            }
        }
    }

    /**
     * Matching is a case-insensitive substring test; for example, "ab1" matches plate "XAB123".
     * The alias is checked only when the plate misses, so each vehicle is added at most once. A
     * null alias yields null, which is not `== true`, so it is skipped. Empty text restores every
     * item of `listOriginal` in its current order.
     */
    fun search(text: String) {
        list.clear()
        if (text.isEmpty()) {
            list.addAll(listOriginal)
        } else {
            listOriginal.forEach {
                if (it.placa.toUpperCase().contains(text.toUpperCase())) {
                    list.add(it)
                } else if (it.alias?.toUpperCase()?.contains(text.toUpperCase()) == true) {
                    list.add(it)
                }
            }
        }
        notifyDataSetChanged()
    }

    /**
     * `filterId` picks the sort key. `formId` picks the direction: any value other than
     * rbDescending sorts ascending. An unknown `filterId` sorts nothing but still refreshes.
     * Sorting both lists keeps the order after the next search, and the size checks skip lists
     * with zero or one item.
     */
    fun filter(filterId: Int, formId: Int) {
        if (formId == R.id.rbDescending) {
            when {
                filterId == R.id.rbFecha -> {
                    if (list.size > 1) {
                        list.sortByDescending {
                            // The key is the numeric value from getDate, which bind treats as
                            // epoch milliseconds.
                            CustomDateFormatter.getDate(it.fecha)
                        }
                    }
                    if (listOriginal.size > 1) {
                        listOriginal.sortByDescending {
                            CustomDateFormatter.getDate(it.fecha)
                        }
                    }
                }
                filterId == R.id.rbPlacas -> {
                    if (list.size > 1) {
                        //ordenando en orden alphabetico en reversa
                        list.sortByDescending {
                            it.placa
                        }
                    }
                    if (listOriginal.size > 1) {
                        //ordenando en orden alphabetico en reversa
                        listOriginal.sortByDescending {
                            it.placa
                        }
                    }
                }
                filterId == R.id.rbAlias -> {
                    if (list.size > 1) {
                        //ordenando en orden alphabetico en reversa
                        list.sortByDescending {
                            // `alias` is nullable; Kotlin's key comparison ranks null below any
                            // string, so vehicles without an alias end up last here.
                            it.alias
                        }
                    }
                    if (listOriginal.size > 1) {
                        //ordenando en orden alphabetico en reversa
                        listOriginal.sortByDescending {
                            it.alias
                        }
                    }
                }
                filterId == R.id.rbConductor -> {
                    if (list.size > 1) {
                        //ordenando en orden alphabetico en reversa
                        list.sortByDescending {
                            it.conductor
                        }
                    }
                    if (listOriginal.size > 1) {
                        //ordenando en orden alphabetico en reversa
                        listOriginal.sortByDescending {
                            it.conductor
                        }
                    }
                }
            }
        } else {
            when {
                filterId == R.id.rbFecha -> {
                    if (list.size > 1) {
                        list.sortBy {
                            CustomDateFormatter.getDate(it.fecha)
                        }
                    }
                    if (listOriginal.size > 1) {
                        listOriginal.sortBy {
                            CustomDateFormatter.getDate(it.fecha)
                        }
                    }
                }
                filterId == R.id.rbPlacas -> {
                    if (list.size > 1) {
                        //ordenando en orden alphabetico
                        list.sortBy {
                            it.placa
                        }
                    }
                    if (listOriginal.size > 1) {
                        //ordenando en orden alphabetico
                        listOriginal.sortBy {
                            it.placa
                        }
                    }
                }
                filterId == R.id.rbAlias -> {
                    if (list.size > 1) {
                        //ordenando en orden alphabetico
                        list.sortBy {
                            // Because null ranks lowest, vehicles without an alias come first in
                            // ascending order.
                            it.alias
                        }
                    }
                    if (listOriginal.size > 1) {
                        //ordenando en orden alphabetico
                        listOriginal.sortBy {
                            it.alias
                        }
                    }
                }
                filterId == R.id.rbConductor -> {
                    if (list.size > 1) {
                        //ordenando en orden alphabetico
                        list.sortBy {
                            it.conductor
                        }
                    }
                    if (listOriginal.size > 1) {
                        //ordenando en orden alphabetico
                        listOriginal.sortBy {
                            it.conductor
                        }
                    }
                }
            }
        }
        notifyDataSetChanged()
    }

    /**
     * The ID equals the position, so after a search or sort the same ID can belong to a different
     * vehicle.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Inflates row_vehicle without attaching it, and resolves every child view once per holder
     * instead of once per bind.
     */
    class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
        AbstractSwipeableItemViewHolder(
            inflater.inflate(
                R.layout.row_vehicle,
                parent,
                false
            )
        ) {

        private val tvPlaca: AppCompatTextView = itemView.findViewById(R.id.tvPlaca)
        private val tvConductor: AppCompatTextView = itemView.findViewById(R.id.tvConductor)
        private val tvDate: AppCompatTextView = itemView.findViewById(R.id.tvDate)
        private val clCoordinator: CoordinatorLayout = itemView.findViewById(R.id.clCoordinator)
        /**
         * This frame is both the surface the swipe library slides and the tap target that opens
         * the map.
         */
        private val container: FrameLayout = itemView.findViewById(R.id.container)
        private val rlMap: RelativeLayout = itemView.findViewById(R.id.rlMap)
        private val rlReporte: RelativeLayout = itemView.findViewById(R.id.rlReporte)
        private val rlDashboard: RelativeLayout = itemView.findViewById(R.id.rlDashboard)
        private val rlConfiguracion: RelativeLayout = itemView.findViewById(R.id.rlConfiguracion)
        private val vStatus: View = itemView.findViewById(R.id.vStatus)
        private val ivTruck: ImageView = itemView.findViewById(R.id.ivTruck)
        private val tvStatus: AppCompatTextView = itemView.findViewById(R.id.tvStatus)

        /**
         * The `position` parameter is captured by the click lambdas, so it stays as it was at bind
         * time until the row is rebound.
         */
        fun bind(
            context: Context,
            position: Int,
            data: VehiculoResponseData,
            listener: VehicleListener
        ) {
            // For example, plate "ABC123" with alias "Unit 1" shows "ABC123 (Unit 1)", and a null
            // or blank alias shows the plate alone.
            if (data.alias.isNullOrBlank())
                tvPlaca.text = data.placa
            else
                tvPlaca.text = data.placa + " (" + data.alias + ")"
            tvConductor.text = data.conductor
            tvDate.text = CustomDateFormatter.formatDate(data.fecha)

            // The text is trimmed and compared ignoring case. A null `motor` makes the left side
            // null, which is not equal to the literal, so the off image is shown.
            if (data.motor?.trim()?.toLowerCase().equals("motor encendido", true))
                ivTruck.setImageResource(R.drawable.img_camion_on)
            else
                ivTruck.setImageResource(R.drawable.img_camion_off)

            //obteniendo lapsos en segundos
            val diff =
                (Date().time / 1000) - (CustomDateFormatter.getDate(data.fecha) / 1000)

            // Examples: a report 30 minutes old gives 1800 and green, 5 hours gives 18000 and
            // orange, and 2 days gives 172800 and red. A date in the future gives a negative
            // difference and therefore green.
            if (diff < 3600)//segundos en una hora
                vStatus.setBackgroundColor(ContextCompat.getColor(context, R.color.truck_green))
            else if (diff < 86400)//segundos en un dia
                vStatus.setBackgroundColor(ContextCompat.getColor(context, R.color.truck_orange))
            else//mas lapsos
                vStatus.setBackgroundColor(ContextCompat.getColor(context, R.color.truck_red))

            // Event text with the speed appended in parentheses exactly as received, for example
            // "Parado (0)".
            tvStatus.text = data.evento + " (" + data.velocidad + ")"

            // Listeners are reassigned on every bind, so a recycled holder reports its new item
            // rather than the one it showed before.
            container.setOnClickListener {
                listener.onMapSelected(data, position)
            }
            rlMap.setOnClickListener {
                listener.onMapSelected(data, position)
            }
            rlReporte.setOnClickListener {
                listener.onReporteSelected(data, position)
            }
            rlDashboard.setOnClickListener {
                listener.onDashboardSelected(data, position)
            }
            rlConfiguracion.setOnClickListener {
                listener.onConfiguracionSelected(data, position)
            }
        }

        /**
         * The swipe library moves only this view, and the slide amounts set in onBindViewHolder
         * apply to it.
         */
        override fun getSwipeableContainerView(): View {
            return container
        }
    }

}
