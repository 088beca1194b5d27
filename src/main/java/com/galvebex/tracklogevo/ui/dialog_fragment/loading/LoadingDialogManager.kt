package com.galvebex.tracklogevo.ui.dialog_fragment.loading

import android.os.Handler

import androidx.fragment.app.FragmentManager

/**
 * Reference-counted: nested show calls share one dialog, which is dismissed when the count returns
 * to zero.
 */
class LoadingDialogManager {

    private var mLoadingDialog: LoadingDialogFragment? = LoadingDialogFragment()
    private var mCont: Int = 0

    fun showLoadingDialog(fragmentManager: FragmentManager) {
        // Only the first of nested shows runs a transaction; later ones just raise the count.
        if (mCont == 0) {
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

    fun dismisLoadingDialog() {
        mCont--

        if (mCont <= 0) {
            if (mLoadingDialog != null) {
                // Dismissal is posted to this thread's looper, so it runs after the current
                // message.
                Handler().post(object : Runnable {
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
        val mSharedInstace = LoadingDialogManager()
    }
}
