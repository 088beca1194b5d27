/*
 * Shows a non-cancelable, title-less loading dialog with a transparent window. It also runs a
 * tinting loop on a Handler. A Runnable tints the progress bar's indeterminate drawable and then
 * reposts itself every second. The loop ends once the fragment is no longer added, or when
 * onDismiss removes the pending callback.
 */
package com.galvebex.tracklogevo.ui.dialog_fragment.loading

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ProgressBar

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.galvebex.tracklogevo.R

class LoadingDialogFragment : DialogFragment() {

    private var pbLoading: ProgressBar? = null
    private val DELAY: Long = 1000

    private var mRunnable: Runnable? = null
    private var mHandler: Handler? = null

    private var count = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dialog_fragment_loading, container, false)
        // The window feature has to be requested before the dialog's content is set, and
        // DialogFragment sets the content only after onCreateView returns.
        dialog!!.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Back presses and outside touches no longer close the dialog, so only a dismiss call from
        // code can close it.
        isCancelable = false

        pbLoading = view.findViewById(R.id.pbLoading) as ProgressBar

        mRunnable = Runnable {
            // If the fragment is detached, the Runnable returns without reposting, so the loop
            // stops.
            if (pbLoading != null && pbLoading!!.indeterminateDrawable != null && this.isAdded) {
                when(count){
                    0 -> pbLoading!!.indeterminateDrawable.setColorFilter(ContextCompat.getColor(context!!, R.color.tracklogBlue), android.graphics.PorterDuff.Mode.SRC_IN)
                    1 -> pbLoading!!.indeterminateDrawable.setColorFilter(ContextCompat.getColor(context!!, R.color.tracklogBlue), android.graphics.PorterDuff.Mode.SRC_IN)
                    2 -> pbLoading!!.indeterminateDrawable.setColorFilter(ContextCompat.getColor(context!!, R.color.tracklogBlue), android.graphics.PorterDuff.Mode.SRC_IN)
                }
                // The counter cycles 0, 1, 2, 0.
                count += 1

                if (count > 2) {
                    count = 0
                }

                mHandler!!.postDelayed(mRunnable!!, DELAY)
            }
        }
        mHandler = Handler()
        // The first tick runs without delay, and each later tick is DELAY ms after the one before.
        mHandler!!.postDelayed(mRunnable!!, 0L)

        return view
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (mHandler != null) {
            // Removing the pending tick stops the loop after dismissal.
            mHandler!!.removeCallbacks(mRunnable!!)
        }
    }
}
