/*
 * Shows two RadioGroups and reads their checked ids only when accept is tapped, passing them to
 * callback and closing; cancel just closes. callback is a plain property that is not saved with
 * the fragment, so after recreation it is null and accept only closes the dialog.
 */
package com.galvebex.tracklogevo.ui.dialog_fragment.filter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.RelativeLayout
import androidx.fragment.app.DialogFragment
import com.galvebex.tracklogevo.R

/**
 * Picks the sort key (rbFecha, rbPlacas, rbAlias, rbConductor) and the order (rbDescending or
 * rbAscending) of the vehicle list, and hands both ids to callback on accept.
 */
class VehiclesFilterDialogFragment : DialogFragment() {

    var callback: VehiclesFilterListener? = null

    interface VehiclesFilterListener {
        fun onFilterSelected(checkedId: Int, formId: Int)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_vehicles_filter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<RelativeLayout>(R.id.rlCancelar).setOnClickListener {
            // dismissAllowingStateLoss closes the dialog even after the host's state has been
            // saved, where dismiss would throw.
            dismissAllowingStateLoss()
        }

        view.findViewById<RelativeLayout>(R.id.rlAceptar).setOnClickListener {
            // The first argument is the rgFiltro selection, the second the rgForma one; either is
            // -1 when nothing in its group is checked.
            callback?.onFilterSelected(
                view.findViewById<RadioGroup>(R.id.rgFiltro).checkedRadioButtonId,
                view.findViewById<RadioGroup>(R.id.rgForma).checkedRadioButtonId
            )
            dismissAllowingStateLoss()
        }
    }
}
