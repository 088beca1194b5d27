package com.galvebex.tracklogevo.ui.dialog_fragment.geocercas_por_grupos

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
import com.galvebex.tracklogevo.network.request.geocerca.GeocercaListarGeocercasPorGruposRequest
import com.galvebex.tracklogevo.network.response.geocerca.GeocercaResponseData
import com.galvebex.tracklogevo.ui.dialog_fragment.geocercas_por_grupos.adapter.GeocercasPorGruposRecyclerAdapter
import com.galvebex.tracklogevo.ui.dialog_fragment.loading.LoadingDialogManager

class GeocercasPorGruposDialogFragment(): DialogFragment() {

    constructor(listener : GeocercasPorGruposListener) : this() {
        this.listener = listener
    }

    private lateinit var viewModel: GeocercasPorGruposViewModel
    private lateinit var mAdapter: GeocercasPorGruposRecyclerAdapter

    lateinit var listener : GeocercasPorGruposListener
    lateinit var mGrupos : List<String>
    lateinit var mGeocercasHashmap : HashMap<Int, Pair<GeocercaResponseData, Boolean>>

    /**
     * Recreated by the fragment manager (after a rotation or a process restore), the dialog gets
     * its groups back from its saved state and lists their geofences again, none ticked; the host
     * activity is the listener.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A set listener means the listener constructor was used; only a no-argument recreation
        // reaches this branch, which throws unless the saved bundle holds the groups.
        if (!::listener.isInitialized) {
            listener = activity as GeocercasPorGruposListener
            mGrupos = savedInstanceState!!.getStringArrayList("grupos")!!
            mGeocercasHashmap = HashMap()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArrayList("grupos", ArrayList(mGrupos))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_geocercas_por_grupos, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(GeocercasPorGruposViewModel::class.java)

        // LiveData delivers only once this fragment is started, which is after mAdapter is
        // assigned below, so the observer can use it.
        viewModel.geocercasGruposLiveData.observe(this, Observer {
            LoadingDialogManager.mSharedInstance.dismissLoadingDialog()
            it?.run {
                val tempList = result
                tempList.add(0, GeocercaResponseData().apply {
                    nombre = "TODOS"
                    id = -1
                })

                for(geocerca in tempList){
                    // Ids already present keep their tick state, so a repeated delivery does not
                    // clear the user's choices; new ones start unticked.
                    if(!mGeocercasHashmap.containsKey(geocerca.id)){
                        mGeocercasHashmap[geocerca.id] = Pair(geocerca, false)
                    }
                }
                mAdapter.list.clear()
                mAdapter.list.addAll(tempList)
                mAdapter.notifyDataSetChanged()
            }
        })

        mAdapter = GeocercasPorGruposRecyclerAdapter(context!!)
        mAdapter.mGeocercasHashmap = mGeocercasHashmap
        requireView().findViewById<RecyclerView>(R.id.rvRecycler).apply {
            adapter = mAdapter
        }

        val request = GeocercaListarGeocercasPorGruposRequest()
        request.grupos = mGrupos
        // A fresh request for the groups in mGrupos is posted every time the view is created.
        viewModel.postGeocercaListarGeocercasPorGrupos(request)

        requireView().findViewById<RelativeLayout>(R.id.rlCancelar).setOnClickListener {
            dismissAllowingStateLoss()
        }

        requireView().findViewById<RelativeLayout>(R.id.rlAceptar).setOnClickListener {
            listener.onAceptarGeocercas(mGeocercasHashmap)
            dismissAllowingStateLoss()
        }
    }

    interface GeocercasPorGruposListener {
        fun onAceptarGeocercas(mGeocercasHashmap: HashMap<Int, Pair<GeocercaResponseData, Boolean>>)
    }
}
