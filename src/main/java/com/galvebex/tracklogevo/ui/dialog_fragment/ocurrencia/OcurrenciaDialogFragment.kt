/*
 * Shows a dialog for registering an occurrence against the vehicle in mVehiculo. When the view is
 * created, it asks the view model for the occurrence list. The list observer fills a spinner with
 * a placeholder entry followed by each description. Tapping rlLogin builds a notification request
 * from the chosen entry and the vehicle. When the add result arrives, the dialog shows it as a
 * toast and closes itself.
 */
package com.galvebex.tracklogevo.ui.dialog_fragment.ocurrencia

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.request.ocurrencia.OcurrenciaRequest
import com.galvebex.tracklogevo.network.request.ocurrencia.RegistrarOcurrenciaNotificacionRequest
import com.galvebex.tracklogevo.network.response.ocurrencia.OcurrenciaResponseData
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponseData
import com.galvebex.tracklogevo.ui.dialog_fragment.loading.LoadingDialogManager
import com.galvebex.tracklogevo.util.CustomDateFormatter

class OcurrenciaDialogFragment : DialogFragment() {

    private lateinit var viewModel: OcurrenciaViewModel
    /**
     * This list keeps the same order as the spinner entries after the placeholder, so spinner
     * position p maps to index p-1.
     */
    private val mOcurrencias: MutableList<OcurrenciaResponseData> = mutableListOf()
    /**
     * Callers must set this, including codigoEjecutivo, before the button is tapped, because the
     * click handler reads both with !!.
     */
    var mVehiculo: VehiculoResponseData? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_fragment_ocurrencia, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(OcurrenciaViewModel::class.java)

        viewModel.listLiveData.observe(this, Observer {
            // Every emission dismisses the shared loading dialog, including a null one, so the
            // manager's counter goes down once per emission.
            LoadingDialogManager.mSharedInstance.dismissLoadingDialog()

            if (it != null) {
                // Clearing before refilling keeps the indices aligned with the spinner when the
                // list is emitted again.
                mOcurrencias.clear()
                mOcurrencias.addAll(it.result)

                val ocurrencias: MutableList<String?> = mutableListOf()
                // The placeholder takes position 0, which the click handler treats as "nothing
                // chosen".
                ocurrencias.add("Seleccione")

                for (o in it.result) {
                    ocurrencias.add(o.descripcion)
                }

                val adapter = ArrayAdapter(context!!, R.layout.simple_spinner_item, ocurrencias)
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

                view.findViewById<Spinner>(R.id.spOcurrencias).adapter = adapter
            }
        })

        viewModel.addLiveData.observe(this, Observer {
            if (it != null) {
                // The toast shows the response's result text, and then the dialog closes.
                Toast.makeText(context, it.result, Toast.LENGTH_SHORT).show()

                dismissAllowingStateLoss()
            }
        })

        val ocurrenciaRequest = OcurrenciaRequest()
        // The list is requested with a fixed idEvo of "1", and the request is sent again each time
        // the view is created.
        ocurrenciaRequest.idEvo = "1"

        viewModel.postOcurrenciaOcurrencias(ocurrenciaRequest)

        view.findViewById<RelativeLayout>(R.id.rlLogin).setOnClickListener {
            // Position 0 is the "Seleccione" placeholder, so no occurrence is chosen yet
            val position = view.findViewById<Spinner>(R.id.spOcurrencias).selectedItemPosition
            if (position <= 0) return@setOnClickListener
            val request = RegistrarOcurrenciaNotificacionRequest()
            // For example, spinner position 3 reads mOcurrencias[2], which is the third
            // description.
            request.descripcion = mOcurrencias[position-1].descripcion
            request.ejecutivo = mVehiculo!!.codigoEjecutivo!!
            request.placa = mVehiculo!!.placa
            request.idPlaca = mVehiculo!!.idVehiculo

            viewModel.postOcurrenciaOcurrenciaNotificacion(request)
        }

        // If mVehiculo is null, StringBuilder appends the text "null" for each missing part.
        view.findViewById<AppCompatTextView>(R.id.tvPlaca).text = StringBuilder().append(mVehiculo?.placa).append(" - ").append(mVehiculo?.alias).toString()

        view.findViewById<AppCompatTextView>(R.id.tvFecha).text = CustomDateFormatter.formatDateNow()
    }
}
