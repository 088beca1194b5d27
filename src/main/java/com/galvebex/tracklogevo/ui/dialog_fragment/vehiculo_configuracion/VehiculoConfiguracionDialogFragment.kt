/*
 * Edits one vehicle's speed limit and its three notification flags, then submits them. The caller
 * must set mVehiculoResponseData and mCallback first, because the form is filled from the data as
 * soon as the view exists. Guardar shows the shared loading dialog, builds a one-vehicle update
 * request from the form and posts it through the view model. Each unitsLiveData emission closes
 * the loading dialog; a non-null response also closes this dialog and calls onModified. Cancelar
 * closes the dialog without reporting anything.
 */
package com.galvebex.tracklogevo.ui.dialog_fragment.vehiculo_configuracion

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.request.vehiculo.VehiculoActualizarListaRequest
import com.galvebex.tracklogevo.network.request.vehiculo.VehiculoActualizarListaRequestData
import com.galvebex.tracklogevo.network.response.StringResponse
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponseData
import com.galvebex.tracklogevo.ui.dialog_fragment.loading.LoadingDialogManager

class VehiculoConfiguracionDialogFragment : DialogFragment() {
    /**
     * ViewModelProviders.of(this) scopes it to this fragment, so it lives as long as the dialog
     * does.
     */
    private lateinit var vehiculoConfiguracionViewModel: VehiculoConfiguracionViewModel
    /**
     * Must be set before a save succeeds, because the observer calls onModified on it.
     */
    lateinit var mCallback: VehiculoConfiguracionListener
    /**
     * Must be set before onViewCreated, which fills every field from it; the save also copies
     * idVehiculo from it into the request.
     */
    lateinit var mVehiculoResponseData: VehiculoResponseData

    interface VehiculoConfiguracionListener {
        fun onModified()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_vehiculo_configuracion, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val etVelocidadMaxima = requireView().findViewById<AppCompatEditText>(R.id.etVelocidadMaxima)
        // Shown with two decimals in the device locale, e.g. 80.0 becomes "80.00" (or "80,00").
        etVelocidadMaxima.setText(String.format("%.2f", mVehiculoResponseData.maximaVelocidad))

        val cbVelocidadMaxima = requireView().findViewById<AppCompatCheckBox>(R.id.cbVelocidadMaxima)
        cbVelocidadMaxima.isChecked = mVehiculoResponseData.notificacionVelocidad

        val cbGeocercas = requireView().findViewById<AppCompatCheckBox>(R.id.cbGeocercas)
        cbGeocercas.isChecked = mVehiculoResponseData.notificacionGeocerca

        val cbAlarmas = requireView().findViewById<AppCompatCheckBox>(R.id.cbAlarmas)
        cbAlarmas.isChecked = mVehiculoResponseData.notificacionAlarmas



        vehiculoConfiguracionViewModel = ViewModelProviders.of(this).get(VehiculoConfiguracionViewModel::class.java)
        // Only a non-null response dismisses this dialog and reports onModified. A null result
        // leaves the form open for another try.
        vehiculoConfiguracionViewModel.unitsLiveData.observe(this, Observer<StringResponse> {

            LoadingDialogManager.mSharedInstance.dismissLoadingDialog()

            if(it!=null) {
                dismissAllowingStateLoss()
                mCallback.onModified()
            }

        })

        // Cancelling does not call the listener, so nothing is reported as modified.
        requireView().findViewById<RelativeLayout>(R.id.rlCancelar).setOnClickListener {
            dismissAllowingStateLoss()
        }

        requireView().findViewById<RelativeLayout>(R.id.rlGuardar).setOnClickListener {

            // Shown on the fragment's manager before the request is built, and closed only by the
            // unitsLiveData observer.
            LoadingDialogManager.mSharedInstance.showLoadingDialog(fragmentManager!!)

            // The endpoint takes a list; this form always sends a list of exactly one vehicle.
            val lsListaVehiculos =ArrayList<VehiculoActualizarListaRequestData>()

            val vehiculoActualizarListaRequestData = VehiculoActualizarListaRequestData()
            vehiculoActualizarListaRequestData.idVehiculo = mVehiculoResponseData.idVehiculo

            val etVelocidadMaxima = requireView().findViewById<AppCompatEditText>(R.id.etVelocidadMaxima)
            // A comma is read as the decimal mark, as the limit is shown and typed in the device locale.
            vehiculoActualizarListaRequestData.maximaVelocidad = etVelocidadMaxima.text.toString().replace(',', '.').toDouble()

            val cbVelocidadMaxima = requireView().findViewById<AppCompatCheckBox>(R.id.cbVelocidadMaxima)
            vehiculoActualizarListaRequestData.notificacionVelocidad = cbVelocidadMaxima.isChecked

            val cbGeocercas = requireView().findViewById<AppCompatCheckBox>(R.id.cbGeocercas)
            vehiculoActualizarListaRequestData.notificacionGeocerca= cbGeocercas.isChecked

            val cbAlarmas = requireView().findViewById<AppCompatCheckBox>(R.id.cbAlarmas)
            vehiculoActualizarListaRequestData.notificacionAlarmas = cbAlarmas.isChecked

            lsListaVehiculos.add(vehiculoActualizarListaRequestData)

            val vehiculoActualizarListaRequest = VehiculoActualizarListaRequest()
            vehiculoActualizarListaRequest.vehiculos = lsListaVehiculos

            // The outcome is handled by the unitsLiveData observer, not here.
            vehiculoConfiguracionViewModel.postVehiculoActualizarLista(vehiculoActualizarListaRequest)

        }


    }


}
