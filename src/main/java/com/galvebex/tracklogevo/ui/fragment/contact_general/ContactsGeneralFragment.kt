/*
 * Lists contacts in a RecyclerView whose adapter is wrapped by a swipe manager, so rows slide open
 * on swipe. The ViewModel's result replaces the adapter list and toggles the empty label.
 * cargarContactos chooses which list is requested, and ContactPersonalFragment overrides it; the
 * three action callbacks turn the swiped row's phone or e-mail into an Intent.
 */
package com.galvebex.tracklogevo.ui.fragment.contact_general

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.response.ejecutivo.EjecutivoResponseData
import com.galvebex.tracklogevo.ui.fragment.contact_general.adapter.ContactsRecyclerAdapter
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager

/**
 * The general contacts. A swiped row offers WhatsApp, call and e-mail.
 */
open class ContactsGeneralFragment : Fragment(), ContactsRecyclerAdapter.ContactsListener {

    protected lateinit var viewModel: ContactsGeneralViewModel
    private lateinit var mAdapter: ContactsRecyclerAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_contacts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recyclerViewSwipeManager = RecyclerViewSwipeManager()
        mAdapter = ContactsRecyclerAdapter(requireContext(), this)
        val rvRecycler = view.findViewById<RecyclerView>(R.id.rvRecycler)
        // The RecyclerView gets the wrapped adapter, not mAdapter, and the manager is attached
        // only after that so it can handle the swipe touches.
        rvRecycler.adapter = recyclerViewSwipeManager.createWrappedAdapter(mAdapter)
        recyclerViewSwipeManager.attachRecyclerView(rvRecycler)

        viewModel = ViewModelProviders.of(this).get(ContactsGeneralViewModel::class.java)
        // viewLifecycleOwner stops updates once the view is destroyed; a null result leaves the
        // current list in place.
        viewModel.liveData.observe(viewLifecycleOwner, Observer {
            it?.let {
                mAdapter.list = it.result
                mAdapter.notifyDataSetChanged()
                view.findViewById<AppCompatTextView>(R.id.tvEmpty).visibility =
                    if (it.result.isEmpty()) View.VISIBLE else View.GONE
            }
        })
        // Runs after viewModel is assigned, which the subclass override, reading the protected
        // viewModel, depends on.
        cargarContactos()
    }

    protected open fun cargarContactos() {
        viewModel.getEjecutivosGeneral()
    }

    override fun onWhatsappSelected(data: EjecutivoResponseData, position: Int) {
        val telefono = data.telefono?.filter { it.isDigit() } ?: ""
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$telefono")))
    }

    override fun onCallSelected(data: EjecutivoResponseData, position: Int) {
        // The phone goes in unchanged, so "+5116151515" gives tel:+5116151515 and the dialer opens
        // without calling.
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + data.telefono)))
    }

    override fun onEmailSelected(data: EjecutivoResponseData, position: Int) {
        // ACTION_SENDTO with a mailto: URI limits the choice to e-mail apps.
        startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + data.correo)))
    }
}
