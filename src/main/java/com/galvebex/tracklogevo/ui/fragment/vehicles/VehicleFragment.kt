/*
 * Shows the vehicles in a swipeable RecyclerView with a search box and a sort dialog, and sends
 * each row action to another screen or dialog. onViewCreated builds the adapter, wraps it for
 * swiping, shows the shared loading dialog and asks the view model for vehicles. The LiveData
 * observer then dismisses the dialog and refills the adapter. The chosen sort is kept in
 * mCheckedId and mFormId and applied again on each load, so the reload after onModified keeps the
 * user's choice.
 */
package com.galvebex.tracklogevo.ui.fragment.vehicles

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponseData
import com.galvebex.tracklogevo.ui.activity.dashboard_truck.DashboardUnitActivity
import com.galvebex.tracklogevo.ui.activity.liveview.LiveviewActivity
import com.galvebex.tracklogevo.ui.activity.login.VehicleViewModel
import com.galvebex.tracklogevo.ui.activity.main.MainActivity
import com.galvebex.tracklogevo.ui.dialog_fragment.filter.VehiclesFilterDialogFragment
import com.galvebex.tracklogevo.ui.dialog_fragment.loading.LoadingDialogManager
import com.galvebex.tracklogevo.ui.dialog_fragment.vehiculo_configuracion.VehiculoConfiguracionDialogFragment
import com.galvebex.tracklogevo.ui.fragment.vehicles.adapter.VehicleRecyclerAdapter
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager

class VehicleFragment : Fragment(), VehicleRecyclerAdapter.VehicleListener, VehiclesFilterDialogFragment.VehiclesFilterListener,
        VehiculoConfiguracionDialogFragment.VehiculoConfiguracionListener {

    private lateinit var mAdapter: VehicleRecyclerAdapter
    private lateinit var vehicleViewModel: VehicleViewModel
    /**
     * These hold the radio-button ids from the filter dialog and start as rbFecha and
     * rbDescending. Both are passed to mAdapter.filter on every data load and on each new filter
     * choice.
     */
    private var mCheckedId = R.id.rbFecha
    private var mFormId = R.id.rbDescending

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_vehicles, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recyclerViewSwipeManager = RecyclerViewSwipeManager()

        mAdapter = VehicleRecyclerAdapter(context!!, this)

        // The RecyclerView gets the wrapped adapter, while mAdapter stays the handle this fragment
        // uses for data, search, filter and notifyItemChanged.
        val wrappedAdapter = recyclerViewSwipeManager.createWrappedAdapter(mAdapter) // Wrap for swiping
        requireView().findViewById<RecyclerView>(R.id.rvRecycler).adapter = wrappedAdapter

        val animator = requireView().findViewById<RecyclerView>(R.id.rvRecycler).itemAnimator as SimpleItemAnimator
        // Change animations are turned off so that notifyItemChanged (see onMapSelected) rebinds
        // the row in place instead of cross-fading it.
        animator.supportsChangeAnimations = false

        // Attaching the manager to the RecyclerView is what makes the wrapped adapter's rows
        // respond to swipe gestures.
        recyclerViewSwipeManager.attachRecyclerView(requireView().findViewById<RecyclerView>(R.id.rvRecycler))

        requireView().findViewById<AppCompatEditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Each edit searches with the whole current text, so clearing the box passes an
                // empty string.
                mAdapter.search(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })

        requireView().findViewById<AppCompatImageView>(R.id.ivFilter).setOnClickListener {
            val vehicleFilterDialogFragment = VehiclesFilterDialogFragment()
            // The dialog returns the chosen ids through onFilterSelected on this callback.
            vehicleFilterDialogFragment.callback = this
            vehicleFilterDialogFragment.show(fragmentManager!!,
                    VehiclesFilterDialogFragment::class.simpleName)
        }

        vehicleViewModel = ViewModelProviders.of(this).get(VehicleViewModel::class.java)
        // The loading dialog is shown before the request and dismissed only in the observer, so it
        // stays up until unitsLiveData emits.
        LoadingDialogManager.mSharedInstance.showLoadingDialog(fragmentManager!!)
        vehicleViewModel.getVehiculos()
        vehicleViewModel.unitsLiveData.observe(this, Observer {
            // The dialog is dismissed even when the emitted value is null. Only a non-null value
            // replaces the rows.
            LoadingDialogManager.mSharedInstance.dismissLoadingDialog()

            it?.let {
                // listOriginal and list are both replaced with the new result, and filter then
                // applies the kept mCheckedId and mFormId to it.
                mAdapter.listOriginal.clear()
                mAdapter.listOriginal.addAll(it.result)
                mAdapter.list.clear()
                mAdapter.list.addAll(it.result)
                mAdapter.filter(mCheckedId, mFormId)
            }
        })
    }

    override fun onMapSelected(data: VehiculoResponseData, position: Int) {
        // The row's pin flag is cleared and that position is rebound before the live view for this
        // vehicle opens.
        data.isPinned = false
        mAdapter.notifyItemChanged(position)
        val intent = Intent(context!!, LiveviewActivity::class.java)
        intent.putExtra("idVehiculo", data.idVehiculo)
        startActivity(intent)
    }

    override fun onDashboardSelected(data: VehiculoResponseData, position: Int) {
        val intent = Intent(context!!, DashboardUnitActivity::class.java)
        intent.putExtra("idVehiculo", data.idVehiculo)
        // The dashboard receives the plate as well as the id.
        intent.putExtra("placa", data.placa)
        startActivity(intent)
    }

    /**
     * The id is passed to the host activity. The cast throws ClassCastException if the host is not
     * MainActivity.
     */
    override fun onReporteSelected(data: VehiculoResponseData, position: Int) {
        (activity as MainActivity).showReports(data.idVehiculo)
    }

    override fun onConfiguracionSelected(data: VehiculoResponseData, position: Int) {
        val vehiculoConfiguracionDialogFragment = VehiculoConfiguracionDialogFragment()
        // The vehicle and the callback are given to the dialog as fields before show(), and the
        // dialog reports changes through onModified.
        vehiculoConfiguracionDialogFragment.mVehiculoResponseData = data
        vehiculoConfiguracionDialogFragment.mCallback = this
        vehiculoConfiguracionDialogFragment.show(fragmentManager!!,
                vehiculoConfiguracionDialogFragment::class.simpleName)
    }

    /**
     * The choice is stored so that the next data load applies it again, and the current rows are
     * sorted right away.
     */
    override fun onFilterSelected(checkedId: Int, formId: Int) {
        mCheckedId = checkedId
        mFormId = formId
        mAdapter.filter(mCheckedId, mFormId)
    }

    /**
     * The observer registered in onViewCreated receives the reloaded list and dismisses this
     * loading dialog, so no new observer is added here.
     */
    override fun onModified() {
        LoadingDialogManager.mSharedInstance.showLoadingDialog(fragmentManager!!)
        vehicleViewModel.getVehiculos()
    }
}
