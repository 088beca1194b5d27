/*
 * Fetches the geofence groups through GeocercasGruposViewModel while a shared loading dialog is
 * up, then merges them into mGruposHashmap. The adapter holds that same map, so row toggles write
 * straight into it, and accept hands the very same instance to the listener. The map is saved in
 * onSaveInstanceState and read back in onCreate, so the selection survives recreation.
 */
package com.galvebex.tracklogevo.ui.dialog_fragment.geocercas_grupos

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.ui.dialog_fragment.geocercas_grupos.adapter.GeocercasGruposRecyclerAdapter
import com.galvebex.tracklogevo.ui.dialog_fragment.loading.LoadingDialogManager

/**
 * Lists the geofence groups after a leading "TODOS" row that selects them all. mGruposHashmap must
 * be set before the dialog is shown; row toggles change it in place.
 */
class GeocercasGruposDialogFragment() : DialogFragment() {

    /**
     * Used when the dialog is made in code; the no-arg constructor is left for the fragment
     * manager, which leaves listener unset.
     */
    constructor(listener: GeocercasGruposListener) : this() {
        this.listener = listener
    }

    private lateinit var viewModel: GeocercasGruposViewModel
    private lateinit var mAdapter: GeocercasGruposRecyclerAdapter

    lateinit var listener: GeocercasGruposListener
    lateinit var mGruposHashmap: HashMap<String, Boolean>

    /**
     * Recreated by the fragment manager (after a rotation or a process restore), the dialog gets
     * its groups back from its saved state, and the host activity is the listener.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An unset listener means the fragment manager recreated the dialog: the host activity
        // must implement GeocercasGruposListener, or the cast throws, and a saved state must
        // exist, or the !! throws.
        if (!::listener.isInitialized) {
            listener = activity as GeocercasGruposListener
            mGruposHashmap = savedInstanceState!!.getSerializable("grupos") as HashMap<String, Boolean>
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("grupos", mGruposHashmap)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_geocercas_grupos, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(GeocercasGruposViewModel::class.java)
        viewModel.geocercasGruposLiveData.observe(this, Observer {
            // Dismissed on every emission, a null one from a failed fetch included; a null leaves
            // the list and the map unchanged.
            LoadingDialogManager.mSharedInstance.dismissLoadingDialog()
            it?.run {
                val tempList = mutableListOf("TODOS")
                tempList.addAll(result.grupos)
                for (grupo in tempList) {
                    // Keys already in the map keep their value, so a selection given by the caller
                    // or restored after rotation is not reset.
                    if (!mGruposHashmap.containsKey(grupo)) {
                        mGruposHashmap[grupo] = false
                    }
                }
                mAdapter.list = tempList
                mAdapter.notifyDataSetChanged()
            }
        })

        // LiveData delivers only to started observers, so the observer above cannot run before
        // mAdapter is assigned here.
        mAdapter = GeocercasGruposRecyclerAdapter(requireContext())
        // The adapter shares this map reference rather than a copy, which is how toggles reach
        // mGruposHashmap.
        mAdapter.mGruposHashmap = mGruposHashmap
        requireView().findViewById<RecyclerView>(R.id.rvRecycler).adapter = mAdapter

        // Shown in the parent's fragment manager and dismissed by the observer when the reply
        // arrives.
        LoadingDialogManager.mSharedInstance.showLoadingDialog(parentFragmentManager)
        viewModel.getGeocercasGrupos()

        requireView().findViewById<RelativeLayout>(R.id.rlCancelar).setOnClickListener {
            dismissAllowingStateLoss()
        }

        requireView().findViewById<RelativeLayout>(R.id.rlAceptar).setOnClickListener {
            listener.onAceptar(mGruposHashmap)
            dismissAllowingStateLoss()
        }
    }

    interface GeocercasGruposListener {
        fun onAceptar(mGruposHashmap: HashMap<String, Boolean>)
    }
}
