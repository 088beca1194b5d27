package com.galvebex.tracklogevo.ui.fragment.contact_personal

import com.galvebex.tracklogevo.ui.fragment.contact_general.ContactsGeneralFragment

/**
 * The user's own post-sale contacts, shown and acted on like the general ones.
 */
class ContactPersonalFragment : ContactsGeneralFragment() {

    override fun cargarContactos() {
        viewModel.getEjecutivosPersonal()
    }
}
