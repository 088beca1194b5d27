/*
 * Shows the fleet list in an expandable, swipeable RecyclerView and sends each vehicle action to
 * another screen. onViewCreated wires the search box and the ViewModel observer, builds the
 * adapter chain (fleet adapter wrapped by the expandable manager, then by the swipe manager) and
 * starts the first load behind a loading dialog. Each response with results replaces both adapter
 * lists and refreshes the chain. Vehicle callbacks open the live map, the dashboard, reports or a
 * configuration dialog, and a saved configuration triggers a full reload. Expand state survives
 * recreation through the instance bundle, and onDestroyView releases the chain.
 */
package com.galvebex.tracklogevo.ui.fragment.flotas

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.response.flota.FlotaResponse
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponseData
import com.galvebex.tracklogevo.ui.activity.dashboard_truck.DashboardUnitActivity
import com.galvebex.tracklogevo.ui.activity.liveview_flota.LiveViewFlotaActivity
import com.galvebex.tracklogevo.ui.activity.main.MainActivity
import com.galvebex.tracklogevo.ui.dialog_fragment.loading.LoadingDialogManager
import com.galvebex.tracklogevo.ui.dialog_fragment.vehiculo_configuracion.VehiculoConfiguracionDialogFragment
import com.galvebex.tracklogevo.ui.fragment.flotas.adapter.FlotaSwipeableRecyclerViewAdapter
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils

class FlotaFragment : Fragment() ,
    RecyclerViewExpandableItemManager.OnGroupCollapseListener,
    RecyclerViewExpandableItemManager.OnGroupExpandListener,
    FlotaSwipeableRecyclerViewAdapter.VehicleListener,
    VehiculoConfiguracionDialogFragment.VehiculoConfiguracionListener {

    /**
     * Bundle key for the expandable manager's state, written in onSaveInstanceState and read back
     * in onViewCreated.
     */
    private val SAVED_STATE_EXPANDABLE_ITEM_MANAGER = "RecyclerViewExpandableItemManager"

    private var mRecyclerViewExpandableItemManager: RecyclerViewExpandableItemManager? = null
    private var mRecyclerView: RecyclerView? = null
    /**
     * Assigned further down in onViewCreated; the watcher and observer registered before that only
     * touch it when they fire, which is later.
     */
    private lateinit var mAdapter: FlotaSwipeableRecyclerViewAdapter
    /**
     * Holds the outermost wrapper, the adapter the RecyclerView actually uses.
     */
    private var mWrappedAdapter: RecyclerView.Adapter<*>? = null
    private var mLayoutManager: RecyclerView.LayoutManager? = null

    private lateinit var viewModel : FlotaViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_flotas, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each edit passes the whole current text to mAdapter.search.
        requireView().findViewById<AppCompatEditText>(R.id.etSearch).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable) {
                mAdapter.search(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })
        mRecyclerView = requireView().findViewById(R.id.rvRecycler)
        viewModel = ViewModelProviders.of(this).get(FlotaViewModel::class.java)
        viewModel.getLiveData().observe(viewLifecycleOwner,object : Observer<FlotaResponse>{
            override fun onChanged(response: FlotaResponse?) {
                // Dismissed on every delivery, even a null or empty one, to pair with each
                // showLoadingDialog call.
                LoadingDialogManager.mSharedInstance.dismissLoadingDialog()
                if (response != null) {
                    // An empty result leaves the lists untouched, so a reload that returns zero
                    // fleets keeps showing the previous rows.
                    if(response.result.size>0){
                        // listOriginal and list both receive the same result, so the shown list
                        // restarts unfiltered.
                        mAdapter.listOriginal.clear()
                        mAdapter.listOriginal.addAll(response.result)
                        mAdapter.list.clear()
                        mAdapter.list.addAll(response.result)
                        mAdapter.notifyDataSetChanged()
                        // The wrappers keep their own view of the items, so the outer chain is
                        // notified too.
                        mWrappedAdapter?.notifyDataSetChanged()
                    }
                }
            }
        })
        mLayoutManager = LinearLayoutManager(requireContext())

        // Null on first creation, so the manager starts with no group state.
        var eimSavedState: Parcelable? = null
        if (savedInstanceState != null) {
            eimSavedState = savedInstanceState.getParcelable(SAVED_STATE_EXPANDABLE_ITEM_MANAGER)
        }

        mRecyclerViewExpandableItemManager = RecyclerViewExpandableItemManager(eimSavedState)
        mRecyclerViewExpandableItemManager!!.setOnGroupExpandListener(this)
        mRecyclerViewExpandableItemManager!!.setOnGroupCollapseListener(this)
        mAdapter = FlotaSwipeableRecyclerViewAdapter(requireContext(),this)

        val swipeManager = RecyclerViewSwipeManager()

        //adapter
        mWrappedAdapter = mRecyclerViewExpandableItemManager!!.createWrappedAdapter(mAdapter)
        // Swipe wraps the expandable wrapper, so the swipe layer is outermost.
        mWrappedAdapter = swipeManager.createWrappedAdapter(mWrappedAdapter as RecyclerView.Adapter<*>)

        val animator = RefactoredDefaultItemAnimator()
        // With change animations off, notifyItemChanged rebinds a row in place without the
        // cross-fade.
        animator.supportsChangeAnimations = false

        //Recycler
        mRecyclerView!!.layoutManager = mLayoutManager
        mRecyclerView!!.adapter = mWrappedAdapter
        mRecyclerView!!.itemAnimator = animator
        mRecyclerView!!.setHasFixedSize(false)

        mRecyclerViewExpandableItemManager!!.attachRecyclerView(mRecyclerView!!)
        swipeManager.attachRecyclerView(mRecyclerView!!)

        // The observer dismisses this dialog once the response arrives.
        LoadingDialogManager.mSharedInstance.showLoadingDialog(this.fragmentManager!!)
        viewModel.getFlotas()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The manager is null after onDestroyView, hence the check.
        if (mRecyclerViewExpandableItemManager != null) {
            outState.putParcelable(
                SAVED_STATE_EXPANDABLE_ITEM_MANAGER,
                mRecyclerViewExpandableItemManager!!.savedState
            )
        }
    }

    /**
     * Detaches the animator and adapter, releases the whole wrapper chain and drops the
     * references, so the destroyed view is not kept alive; super runs last.
     */
    override fun onDestroyView() {

        if (mRecyclerViewExpandableItemManager != null) {
            mRecyclerViewExpandableItemManager!!.release()
            mRecyclerViewExpandableItemManager = null
        }

        if (mRecyclerView != null) {
            mRecyclerView!!.itemAnimator = null
            mRecyclerView!!.adapter = null
            mRecyclerView = null
        }

        if (mWrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(mWrappedAdapter!!)
            mWrappedAdapter = null
        }
        mLayoutManager = null

        super.onDestroyView()
    }
    override fun onGroupCollapse(groupPosition: Int, fromUser: Boolean, payload: Any?) {
    }

    override fun onGroupExpand(groupPosition: Int, fromUser: Boolean, payload: Any?) {

    }

    /**
     * Unpins the row and redraws only that position before opening the fleet's live view, passing
     * idFlota under "IdFlota".
     */
    override fun onMapSelected(data: VehiculoResponseData, idFlota: Int, position: Int) {
        data.isPinned=false
        mAdapter.notifyItemChanged(position)
        startActivity(Intent(context!!,LiveViewFlotaActivity::class.java)
            .putExtra("IdFlota",idFlota))
    }

    /**
     * The dashboard receives the vehicle id and plate as extras.
     */
    override fun onDashboardSelected(data: VehiculoResponseData, position: Int) {
        startActivity(Intent(context!!, DashboardUnitActivity::class.java)
            .putExtra("idVehiculo",data.idVehiculo)
            .putExtra("placa",data.placa))
    }

    /**
     * The cast throws ClassCastException if the host activity is not a MainActivity.
     */
    override fun onReporteSelected(data: VehiculoResponseData, position: Int) {
        (activity as MainActivity).showReports(data.idVehiculo)
    }

    /**
     * The dialog calls back onModified on this fragment through mCallback.
     */
    override fun onConfiguracionSelected(data: VehiculoResponseData, position: Int) {
        val dialog=VehiculoConfiguracionDialogFragment()
        dialog.mVehiculoResponseData = data
        dialog.mCallback = this
        dialog.show(fragmentManager!!,dialog::class.simpleName)
    }

    /**
     * Reloads the whole fleet list; the result comes back through the same observer, which closes
     * the dialog.
     */
    override fun onModified() {
        LoadingDialogManager.mSharedInstance.showLoadingDialog(this.fragmentManager!!)
        viewModel.getFlotas()
    }
}
