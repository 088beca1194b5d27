/*
 * Shows a dialog with no title that cannot be cancelled, asks for a PIN, and hands any non-empty
 * entry to a PinListener. The listener comes from the constructor or, if that is null, from the
 * host activity. The dialog closes itself before calling the listener, and an empty entry keeps it
 * open with a toast.
 */
package com.galvebex.tracklogevo.ui.dialog_fragment.pin

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.DialogFragment
import com.galvebex.tracklogevo.R

class PINDialogFragment(mCallback: PinListener?) : DialogFragment() {

    /**
     * The fragment manager recreates the dialog (after a rotation or a process restore) through
     * this constructor; the host activity, when it is a PinListener, is then the callback.
     */
    constructor() : this(null)

    /**
     * The getter runs on each access, so a recreated dialog reaches whatever activity hosts it at
     * click time. It is null when neither source exists, and the PIN then goes nowhere.
     */
    val mCallback: PinListener? = mCallback
        get() = field ?: activity as? PinListener

    interface PinListener {
        fun onPinIngresado(pin: String)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Must run here, before the dialog's content view is set, because window features cannot
        // be requested after that. The transparent background leaves the layout to draw the
        // dialog's shape.
        dialog!!.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window?.setBackgroundDrawable(ColorDrawable(0))
        // With this, back presses and outside taps do nothing, so only rlCerrar or a valid
        // rlIngresar closes the dialog.
        isCancelable = false
        return inflater.inflate(R.layout.dialog_fragment_pin, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RelativeLayout>(R.id.rlCerrar).setOnClickListener {
            dismissAllowingStateLoss()
        }

        requireView().findViewById<RelativeLayout>(R.id.rlIngresar).setOnClickListener {
            val etPIN = requireView().findViewById<AppCompatEditText>(R.id.etPIN)
            val pin = etPIN.text.toString()

            // Only an empty string is refused, so an entry of spaces still counts as a PIN.
            if(pin.isNotEmpty()) {
                dismissAllowingStateLoss()
                mCallback?.onPinIngresado(pin)
            } else {
                Toast.makeText(requireContext(), "Debe ingresar un código válido", Toast.LENGTH_SHORT).show()
            }
        }
    }


}
