/*
 * Shows a policy page from a link in a WebView and asks the user to accept or close it. The policy
 * id and link live in the fragment arguments, so the secondary constructor, or equal arguments,
 * must be supplied before the view is built. The listener is resolved on each use, from the
 * constructor value or else the host activity. Accepting needs the terms checkbox ticked, while
 * closing reports a rejection. Both paths dismiss the dialog before calling back, and back presses
 * cannot dismiss it.
 */
package com.galvebex.tracklogevo.ui.dialog_fragment.politicas

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.galvebex.tracklogevo.R
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener
import com.google.android.material.checkbox.MaterialCheckBox
import java.io.InputStream

class PoliticasDialogFragment() : DialogFragment() {

    /**
     * idPolitica and mEnlace travel in the arguments, so that the fragment manager can recreate the
     * dialog through the no-argument constructor; the host activity, when it is a
     * PoliticasListener, is then the callback.
     */
    constructor(idPolitica: Long, mEnlace: String, mCallback: PoliticasListener?) : this() {
        arguments = Bundle().apply {
            putLong("idPolitica", idPolitica)
            putString("enlace", mEnlace)
        }
        // The callback is held only in the field, not in the arguments, so after recreation the
        // getter falls back to the activity.
        this.mCallback = mCallback
    }

    /**
     * Read from the arguments on each access; requireArguments throws if the fragment was built
     * without them.
     */
    val idPolitica: Long get() = requireArguments().getLong("idPolitica")
    val mEnlace: String get() = requireArguments().getString("enlace")!!
    var mCallback: PoliticasListener? = null
        get() = field ?: activity as? PoliticasListener


    interface PoliticasListener {
        fun onAceptarPoliticasClicked(idPolitica: Long)
        fun onRechazarPoliticasClicked()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog!!.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window?.setBackgroundDrawable(ColorDrawable(0))
        isCancelable = false
        return inflater.inflate(R.layout.dialog_fragment_politicas, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Closing counts as a refusal: the listener hears onRechazarPoliticasClicked, not just a
        // dismissal.
        requireView().findViewById<RelativeLayout>(R.id.rlCerrar).setOnClickListener {
            dismissAllowingStateLoss()
            mCallback?.onRechazarPoliticasClicked()
        }

        requireView().findViewById<RelativeLayout>(R.id.rlAceptar).setOnClickListener {
            val cbTerminos = requireView().findViewById<MaterialCheckBox>(R.id.cbTerminos)

            if(cbTerminos.isChecked) {
                dismissAllowingStateLoss()
                mCallback?.onAceptarPoliticasClicked(idPolitica)
            } else {
                Toast.makeText(requireContext(), "Debe aceptar los Términos y Condiciones", Toast.LENGTH_SHORT).show()
            }
        }

        // Honours the page's viewport meta tag and turns on zoom, so the page at mEnlace can be
        // scaled inside the dialog.
        requireView().findViewById<WebView>(R.id.webview).settings.useWideViewPort = true
        requireView().findViewById<WebView>(R.id.webview).settings.builtInZoomControls = true
        requireView().findViewById<WebView>(R.id.webview).settings.setSupportZoom(true)
        requireView().findViewById<WebView>(R.id.webview).loadUrl(mEnlace)
    }

    /**
     * Renders a PDF stream into pdfView, opening at the first page, with vertical swiping and
     * double-tap zoom. A page that fails to render shows a long toast with its page index.
     */
    private fun showPdf(inputStream: InputStream) {
        requireView().findViewById<PDFView>(R.id.pdfView).fromStream(inputStream)
            .password(null)
            .defaultPage(0) // set the default page to open
            .enableSwipe(true)
            .swipeHorizontal(false)
            .enableDoubletap(true)
            .onPageError(OnPageErrorListener { page, t ->
                Toast.makeText(
                    requireContext(),
                    "Error at page: $page", Toast.LENGTH_LONG
                ).show()
            })
            .load()
    }




}
