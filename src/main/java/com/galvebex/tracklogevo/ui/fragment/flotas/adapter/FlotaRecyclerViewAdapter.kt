/*
 * Declares an empty class with no members or behavior.
 */
package com.galvebex.tracklogevo.ui.fragment.flotas.adapter

class FlotaRecyclerViewAdapter
