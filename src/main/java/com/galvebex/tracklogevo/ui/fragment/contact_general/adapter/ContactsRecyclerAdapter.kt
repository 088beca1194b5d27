/*
 * Shows contact records in a RecyclerView whose rows can be swiped sideways, and passes taps on
 * each row's WhatsApp, phone and mail areas to a listener. Each record's fields go into a
 * row_contact view, and the row's slide offset is set from the record's isPinned flag. Swipe
 * results write isPinned back into the list items, so the next bind redraws the row in its new
 * position. Assigning list does not notify the adapter by itself.
 */
package com.galvebex.tracklogevo.ui.fragment.contact_general.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView

import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.response.ejecutivo.EjecutivoResponseData
import com.bumptech.glide.Glide
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDoNothing
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder

class ContactsRecyclerAdapter(
    val context: Context,
    val listener: ContactsListener
) :
    RecyclerView.Adapter<ContactsRecyclerAdapter.ViewHolder>(), SwipeableItemAdapter<ContactsRecyclerAdapter.ViewHolder> {

    /**
     * Swipes change isPinned on these same objects, so pinned state lives in the data and survives
     * rebinding.
     */
    var list: List<EjecutivoResponseData> = ArrayList()

    init {
        // Ids come from getItemId, which returns the position, so an item's id follows its index
        // rather than the record.
        setHasStableIds(true)
    }

    interface ContactsListener {
        fun onWhatsappSelected(data: EjecutivoResponseData, position: Int)
        fun onCallSelected(data: EjecutivoResponseData, position: Int)
        fun onEmailSelected(data: EjecutivoResponseData, position: Int)
    }
    // 1. crear el viewHolder
    // 2. pasar data al viewHolder

    class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
        AbstractSwipeableItemViewHolder(inflater.inflate(R.layout.row_contact, parent, false)) {

        private val clCoordinator: CoordinatorLayout = itemView.findViewById(R.id.clCoordinator)
        private val container: FrameLayout = itemView.findViewById(R.id.container)
        private val ivContact: AppCompatImageView = itemView.findViewById(R.id.ivContact)
        private val tvName: AppCompatTextView = itemView.findViewById(R.id.tvName)
        private val tvEmail: AppCompatTextView = itemView.findViewById(R.id.tvEmail)
        private val tvPhone: AppCompatTextView = itemView.findViewById(R.id.tvPhone)
        private val tvArea: AppCompatTextView = itemView.findViewById(R.id.tvArea)
        private val tvSede: AppCompatTextView = itemView.findViewById(R.id.tvSede)
        private val rlWhatsapp: RelativeLayout = itemView.findViewById(R.id.rlWhatsapp)
        private val rlPhone: RelativeLayout = itemView.findViewById(R.id.rlPhone)
        private val rlMail: RelativeLayout = itemView.findViewById(R.id.rlMail)

        /**
         * The position captured by the click lambdas is the bind-time index; every bind replaces
         * all three listeners, so a recycled holder reports the row it now shows.
         */
        fun bind(position: Int, data: EjecutivoResponseData, listener: ContactsListener) {
            Glide.with(ivContact).load(data.imagen).into(ivContact)
            tvName.text = data.nombre
            tvEmail.text = data.correo
            tvPhone.text = data.telefono
            tvSede.text = data.sede
            // tvArea is filled from cargo, not from a field named area.
            tvArea.text = data.cargo

            rlWhatsapp.setOnClickListener {
                listener.onWhatsappSelected(data, position)
            }
            rlPhone.setOnClickListener {
                listener.onCallSelected(data, position)
            }
            rlMail.setOnClickListener {
                listener.onEmailSelected(data, position)
            }
        }

        /**
         * Only this FrameLayout moves during a swipe; the rest of the row view stays in place.
         */
        override fun getSwipeableContainerView(): View {
            return container
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = list[position]
        holder.bind(position, data, listener)
        // Both branches set the offset, so a recycled holder never keeps the previous row's slide
        // position.
        if (data.isPinned) {
            // keep the pinned row slid out to the left
            holder.setSwipeItemHorizontalSlideAmount(SwipeableItemConstants.OUTSIDE_OF_THE_WINDOW_LEFT)
        } else {
            holder.setSwipeItemHorizontalSlideAmount(0.0f)
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onSwipeItemStarted(holder: ViewHolder, position: Int) {
        // Rebinds every row when a swipe begins, which reapplies each row's offset from its
        // isPinned flag.
        notifyDataSetChanged()
    }

    override fun onSwipeItem(
        holder: ViewHolder,
        position: Int,
        result: Int
    ): SwipeResultAction {
        // Example: swiping row 3 left sets list[3].isPinned to true, and the row finishes
        // off-screen to the left and stays there on later binds; swiping it right clears the flag
        // with no extra action; any other result changes nothing.
        return when (result) {
            // swiped left
            SwipeableItemConstants.RESULT_SWIPED_LEFT -> {
                list[position].isPinned = true
                object : SwipeResultActionMoveToSwipedDirection() {}
            }
            // swiped right
            SwipeableItemConstants.RESULT_SWIPED_RIGHT -> {
                list[position].isPinned = false
                SwipeResultActionDoNothing()
            }
            else -> {
                SwipeResultActionDoNothing()
            }
        }
    }

    override fun getItemId(position: Int): Long {
        // For example, row 4 gets id 4.
        return position.toLong()
    }

    override fun onGetSwipeReactionType(holder: ViewHolder, position: Int, x: Int, y: Int): Int {
        // horizontal swipe reaction flags
        return SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_H
    }

    /**
     * Left empty, so no background is drawn behind a swiping row.
     */
    override fun onSetSwipeBackground(holder: ViewHolder, position: Int, type: Int) {

    }
}
