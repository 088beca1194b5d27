/*
 * Shows fleets as expandable groups whose vehicle rows can be swiped and tapped, with the rows
 * drawn from list while listOriginal keeps the unfiltered fleets that search filters back into
 * list. The expandable-swipe library asks this adapter for counts, ids and holders, then binds
 * each group through GroupViewHolder and each vehicle through ChildViewHolder. A left swipe sets
 * the vehicle's isPinned flag and a right swipe clears it, and onBindChildViewHolder reads that
 * flag so a recycled row keeps its slide. Taps on a vehicle row go to the VehicleListener passed
 * in at construction.
 */
package com.galvebex.tracklogevo.ui.fragment.flotas.adapter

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

import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.response.flota.FlotaResponseData
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponseData
import com.galvebex.tracklogevo.util.CustomDateFormatter
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableSwipeableItemAdapter
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDoNothing
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder

import java.util.ArrayList
import java.util.Date

class FlotaSwipeableRecyclerViewAdapter(
        val context: Context,
        val listener: VehicleListener) : AbstractExpandableItemAdapter<FlotaSwipeableRecyclerViewAdapter.GroupViewHolder, FlotaSwipeableRecyclerViewAdapter.ChildViewHolder>(), ExpandableSwipeableItemAdapter<FlotaSwipeableRecyclerViewAdapter.GroupViewHolder, FlotaSwipeableRecyclerViewAdapter.ChildViewHolder> {


    /**
     * Rows currently shown; every count, id and bind reads this list, so it must change only
     * together with a notify call, as search does.
     */
    var list: MutableList<FlotaResponseData> = ArrayList<FlotaResponseData>()
    /**
     * Unfiltered fleets; search never changes it and rebuilds list from it on every call.
     */
    var listOriginal: MutableList<FlotaResponseData> = ArrayList<FlotaResponseData>()

    init {
        // Stable ids are required by the expandable and swipe managers; here they are only
        // positions, so an id follows a row's place, not a particular fleet or vehicle.
        setHasStableIds(true)
    }

    override fun getGroupCount(): Int {
        return list.size
    }

    override fun getChildCount(groupPosition: Int): Int {
        // Throws if groupPosition is outside list; the library asks only for positions below
        // getGroupCount.
        return list[groupPosition].vehiculos.size
    }


    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return GroupViewHolder(inflater, parent)
    }

    override fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): ChildViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ChildViewHolder(inflater, parent)
    }

    override fun onBindGroupViewHolder(holder: GroupViewHolder, groupPosition: Int, viewType: Int) {
        holder.bind(groupPosition, list[groupPosition])
    }

    override fun onBindChildViewHolder(holder: ChildViewHolder, groupPosition: Int, childPosition: Int, viewType: Int) {
        // data is lateinit, so it must be assigned before bind, which reads it.
        holder.data = list[groupPosition].vehiculos.get(childPosition)
        holder.idFlota = list[groupPosition].idFlota.toInt()
        holder.bind(context, listener)
        if (holder.data.isPinned) {
            // Holders are recycled, so the slide is set on every bind: a pinned vehicle stays
            // pushed off to the left and any other row is reset to 0 so it doesn't inherit a
            // previous row's offset.
            holder.setSwipeItemHorizontalSlideAmount(SwipeableItemConstants.OUTSIDE_OF_THE_WINDOW_LEFT)
        } else {
            holder.setSwipeItemHorizontalSlideAmount(0.0f)
        }
    }

    override fun onCheckCanExpandOrCollapseGroup(holder: GroupViewHolder, groupPosition: Int, x: Int, y: Int, expand: Boolean): Boolean {
        // Any touch on a group header may toggle it, with no check of the touch coordinates.
        return true
    }

    override fun onGetGroupItemSwipeReactionType(holder: GroupViewHolder, groupPosition: Int, x: Int, y: Int): Int {
        // groups cannot be swiped
        return SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_ANY
    }

    override fun onGetChildItemSwipeReactionType(holder: ChildViewHolder, groupPosition: Int, childPosition: Int, x: Int, y: Int): Int {
        // swipe reaction flags for vehicle rows
        return SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_H
    }

    override fun onSwipeGroupItemStarted(holder: GroupViewHolder, groupPosition: Int) {

    }

    override fun onSwipeChildItemStarted(holder: ChildViewHolder, groupPosition: Int, childPosition: Int) {

    }

    override fun onSetGroupItemSwipeBackground(holder: GroupViewHolder, groupPosition: Int, type: Int) {

    }

    override fun onSetChildItemSwipeBackground(holder: ChildViewHolder, groupPosition: Int, childPosition: Int, type: Int) {

    }

    override fun onSwipeGroupItem(holder: GroupViewHolder, groupPosition: Int, result: Int): SwipeResultAction {
        return SwipeResultActionDoNothing()
    }

    override fun onSwipeChildItem(holder: ChildViewHolder, groupPosition: Int, childPosition: Int, result: Int): SwipeResultAction {
        // The result only changes isPinned on the shared vehicle object; onBindChildViewHolder
        // later turns that flag back into a slide amount.
        return when (result) {
            // swiped left
            SwipeableItemConstants.RESULT_SWIPED_LEFT -> {
                holder.data.isPinned = true
                // SwipeResultActionMoveToSwipedDirection is abstract, hence the empty anonymous
                // subclass; it leaves the row slid out instead of letting it spring back.
                object : SwipeResultActionMoveToSwipedDirection() {}
            }
            // swiped right
            SwipeableItemConstants.RESULT_SWIPED_RIGHT -> {
                holder.data.isPinned = false
                // Doing nothing lets the row return to its resting place, matching the cleared
                // flag.
                SwipeResultActionDoNothing()
            }
            else -> SwipeResultActionDoNothing()
        }
    }


    class ChildViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
            AbstractSwipeableItemViewHolder(inflater.inflate(R.layout.row_vehicle, parent, false)) {

        /**
         * Set by onBindChildViewHolder; the click listeners read it when clicked, not when bound.
         */
        lateinit var data: VehiculoResponseData
        private var tvPlaca: AppCompatTextView
        private var tvConductor: AppCompatTextView
        private var tvDate: AppCompatTextView
        private var clCoordinator: CoordinatorLayout
        private var container: FrameLayout
        private var rlMap: RelativeLayout
        private var rlReporte: RelativeLayout
        private var rlDashboard: RelativeLayout
        private var rlConfiguracion: RelativeLayout
        private var vStatus: View
        private var ivTruck: ImageView
        private var tvStatus: AppCompatTextView

        /**
         * Fleet id of the group the row was last bound under; only the map callbacks pass it on.
         */
        var idFlota = 0

        /**
         * Views are looked up once per holder and reused across binds.
         */
        init {
            tvPlaca = itemView.findViewById(R.id.tvPlaca)
            tvConductor = itemView.findViewById(R.id.tvConductor)
            tvDate = itemView.findViewById(R.id.tvDate)
            clCoordinator = itemView.findViewById(R.id.clCoordinator)
            container = itemView.findViewById(R.id.container)
            rlMap = itemView.findViewById(R.id.rlMap)
            rlReporte = itemView.findViewById(R.id.rlReporte)
            rlDashboard = itemView.findViewById(R.id.rlDashboard)
            rlConfiguracion = itemView.findViewById(R.id.rlConfiguracion)
            vStatus = itemView.findViewById(R.id.vStatus)
            ivTruck = itemView.findViewById(R.id.ivTruck)
            tvStatus = itemView.findViewById(R.id.tvStatus)
        }

        fun bind(context: Context, listener: VehicleListener) {

            // A blank alias shows just the plate; otherwise both, for example plate ABC123 with
            // alias Norte gives "ABC123 (Norte)".
            if (data.alias.isNullOrBlank()) {
                tvPlaca.text = data.placa
            } else {
                tvPlaca.text = "${data.placa} (${data.alias})"
            }
            tvConductor.text = data.conductor


            tvDate.text = CustomDateFormatter.formatDate(data.fecha)

            // A null motor leaves motor null, the comparison fails and the off image is shown.
            val motor = data.motor?.trim()?.toLowerCase()
            if ("motor encendido".equals(motor, true)) {
                ivTruck.setImageResource(R.drawable.img_camion_on)
            } else {
                ivTruck.setImageResource(R.drawable.img_camion_off)
            }

            val dateData = CustomDateFormatter.getDate(data.fecha)
            val nowDate = Date().time
            // Age of the last report in whole seconds, with the timestamp taken as epoch
            // milliseconds like Date().time; each value is truncated before subtracting.
            val subs = (nowDate / 1000) - (dateData / 1000)

            // A report 20 minutes old gives 1200, green; 2 hours gives 7200, orange; 2 days gives
            // 172800, red. A timestamp in the future makes subs negative and shows green.
            if (subs < 3600) {
                vStatus.setBackgroundColor(ContextCompat.getColor(context, R.color.truck_green))
            } else if (subs < 86400) {
                vStatus.setBackgroundColor(ContextCompat.getColor(context, R.color.truck_orange))
            } else {
                vStatus.setBackgroundColor(ContextCompat.getColor(context, R.color.truck_red))
            }

            // Shows the last event with its speed in parentheses.
            tvStatus.text = "${data.evento} (${data.velocidad})"

            // Listeners are set again on every bind. They read the holder's data and its
            // adapterPosition when clicked: the row's place among all group and vehicle rows, the
            // position notifyItemChanged takes, even after groups above it expand or collapse.
            container.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    listener.onMapSelected(data, idFlota, adapterPosition)
                }
            })
            // Same callback as tapping the row itself.
            rlMap.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    listener.onMapSelected(data, idFlota, adapterPosition)
                }
            })
            rlReporte.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    listener.onReporteSelected(data, adapterPosition)
                }
            })
            rlDashboard.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    listener.onDashboardSelected(data, adapterPosition)
                }
            })
            rlConfiguracion.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    listener.onConfiguracionSelected(data, adapterPosition)
                }
            })
        }

        override fun getSwipeableContainerView(): View {
            // The library slides this view on swipe, so it is both the moving part and the map tap
            // target.
            return container
        }

    }

    class GroupViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
            AbstractExpandableItemViewHolder(inflater.inflate(R.layout.row_flota, parent, false)) {

        var clCoordinator: CoordinatorLayout = itemView.findViewById(R.id.clCoordinator)
        var tvFlota: AppCompatTextView = itemView.findViewById(R.id.tvFlota)

        fun bind(position: Int, data: FlotaResponseData) {
            // The count is the size of the group as shown, so after search it counts only the
            // matching vehicles.
            tvFlota.text = "${data.nombre} (${data.vehiculos.size})"
        }
    }


    /**
     * Callbacks for the four tap targets of a vehicle row; position is the holder's
     * adapterPosition at click time.
     */
    interface VehicleListener {
        fun onMapSelected(data: VehiculoResponseData, idFlota: Int, position: Int)
        fun onReporteSelected(data: VehiculoResponseData, position: Int)
        fun onDashboardSelected(data: VehiculoResponseData, position: Int)
        fun onConfiguracionSelected(data: VehiculoResponseData, position: Int)
    }

    /**
     * Filtering ignores case by upper-casing both sides. A fleet whose name contains the text is
     * kept whole; otherwise a copy holding only vehicles whose plate matches is kept, and a fleet
     * with no matches is dropped. For text "ab", fleet "Sur" with plates ABC1 and XYZ2 shows as
     * "Sur (1)".
     */
    fun search(text: String) {

        list.clear()

        if (text.isEmpty()) {
            // An empty query restores every fleet in its original order.
            list.addAll(listOriginal)
        } else {
            for (data in listOriginal) {
                if (data.nombre.toUpperCase().contains(text.toUpperCase())) {
                    list.add(data)
                    continue
                }

                val vehiculos: MutableList<VehiculoResponseData> = ArrayList<VehiculoResponseData>()
                val dataFiltered = FlotaResponseData(data.idFlota, data.nombre, data.usuario, vehiculos)

                for (vehicle in data.vehiculos) {
                    if (vehicle.placa.toUpperCase().contains(text.toUpperCase())) {
                        // The same vehicle objects are shared with listOriginal, so isPinned set
                        // while filtered stays set after the filter is cleared.
                        vehiculos.add(vehicle)
                    }
                }

                if (vehiculos.size > 0) {
                    list.add(dataFiltered)
                }
            }
        }

        // Group and child counts may all have changed, so the whole data set is invalidated
        // instead of individual rows.
        notifyDataSetChanged()
    }

}
