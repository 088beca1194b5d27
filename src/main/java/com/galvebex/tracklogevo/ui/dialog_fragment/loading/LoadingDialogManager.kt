package com.galvebex.tracklogevo.ui.dialog_fragment.loading

import android.os.Handler
import android.os.Looper

import androidx.fragment.app.FragmentManager

/**
 * Reference-counted: nested show calls share one dialog, which is dismissed when the count returns
 * to zero.
 */
class LoadingDialogManager {

    private var mLoadingDialog: LoadingDialogFragment? = LoadingDialogFragment()
    private var mCont: Int = 0
    // Runs the posted dismissals, so that a show can cancel one that has not run yet.
    private val mHandler = Handler(Looper.getMainLooper())

    fun showLoadingDialog(fragmentManager: FragmentManager) {
        // Only the first of nested shows runs a transaction; later ones just raise the count.
        if (mCont == 0) {
            // A dismissal still pending would close the dialog this show keeps open.
            mHandler.removeCallbacksAndMessages(null)
            try {
                val transaction = fragmentManager.beginTransaction()
                if (mLoadingDialog!!.isAdded) {
                    transaction.show(mLoadingDialog!!)
                } else {
                    transaction.add(mLoadingDialog!!, "dialog_loading")
                }
                transaction.commitAllowingStateLoss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        mCont++
    }

    fun dismissLoadingDialog() {
        mCont--

        if (mCont <= 0) {
            if (mLoadingDialog != null) {
                // Dismissal is posted to the main looper, so it runs after the current message.
                mHandler.post(object : Runnable {
                    override fun run() {
                        try {
                            mLoadingDialog!!.dismissAllowingStateLoss()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                })
                // Resetting to zero keeps an extra dismiss from making the next show skip its
                // transaction.
                mCont = 0
            }
        }

    }

    companion object {
        val mSharedInstance = LoadingDialogManager()
    }
}
