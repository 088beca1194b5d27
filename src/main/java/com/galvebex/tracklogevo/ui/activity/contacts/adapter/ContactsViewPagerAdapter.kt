/*
 * Supplies two pages to a ViewPager: position 0 is ContactPersonalFragment titled "Post Venta",
 * and every other position is ContactsGeneralFragment titled "Contactos".
 * FragmentStatePagerAdapter calls getItem for a new fragment whenever a page must be rebuilt.
 */
package com.galvebex.tracklogevo.ui.activity.contacts.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.galvebex.tracklogevo.ui.fragment.contact_general.ContactsGeneralFragment
import com.galvebex.tracklogevo.ui.fragment.contact_personal.ContactPersonalFragment

class ContactsViewPagerAdapter(supportFragmentManager: FragmentManager):FragmentStatePagerAdapter(supportFragmentManager) {
    override fun getItem(position: Int): Fragment {
        return when(position){
            0->ContactPersonalFragment()
            else->ContactsGeneralFragment()
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when(position){
            0->"Post Venta"
            else->"Contactos"
        }
    }

    override fun getCount(): Int {
        // Only positions 0 and 1 are ever requested, so the else branches above always mean
        // position 1.
        return 2
    }
}
