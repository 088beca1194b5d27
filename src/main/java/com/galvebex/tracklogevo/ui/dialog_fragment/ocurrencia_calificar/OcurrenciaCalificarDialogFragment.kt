/*
 * Shows a dialog where the user picks a score from 1 to 5 for one
 * OcurrenciaIncidenciasResponseData item and reports it to a listener. The secondary constructor
 * sets listener and data directly, and onCreate rebuilds both when the fragment was recreated
 * without them. In onViewCreated, each of five rows highlights its own label, turns the other four
 * black and stores its score in mCalificacion, which starts at 0. The rlCalificar button rejects 0
 * with a toast; otherwise it notifies the listener, writes the score into data and dismisses the
 * dialog.
 */
package com.galvebex.tracklogevo.ui.dialog_fragment.ocurrencia_calificar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.response.ocurrencia.OcurrenciaIncidenciasResponseData
import com.squareup.moshi.Moshi

class OcurrenciaCalificarDialogFragment() : DialogFragment() {

  /**
   * data also travels in the arguments, as JSON, so that the fragment manager can recreate the
   * dialog through the no-argument constructor; the host activity is then the listener.
   */
  constructor(listener: OcurrenciaCalificarListener, data: OcurrenciaIncidenciasResponseData) : this() {
    this.listener = listener
    this.data = data
    // The JSON is stored under the key "data", which is the same key onCreate reads back, so the
    // two must stay in step.
    arguments = Bundle().apply { putString("data", adapter().toJson(data)) }
  }

  lateinit var listener: OcurrenciaCalificarListener
  lateinit var data: OcurrenciaIncidenciasResponseData

  /**
   * Builds a fresh Moshi adapter on every call; the constructor uses it to write the JSON and
   * onCreate uses it to read it back.
   */
  private fun adapter() = Moshi.Builder().build().adapter(OcurrenciaIncidenciasResponseData::class.java)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The listener is uninitialized only when the fragment came from the no-argument constructor.
    // In that case the host activity must implement OcurrenciaCalificarListener, or the cast
    // throws. The "data" argument must also be present and parse to a non-null object, or a !!
    // throws.
    if (!::listener.isInitialized) {
      listener = activity as OcurrenciaCalificarListener
      data = adapter().fromJson(requireArguments().getString("data")!!)!!
    }
  }

  /**
   * 0 means no score chosen yet, and the rows set it to 1 through 5. The value is not put into
   * savedInstanceState, so a recreated dialog starts again at 0.
   */
  private var mCalificacion = 0

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.dialog_fragment_ocurrencia_calificar, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // The five handlers differ only in which label turns tracklogBlue and which number is stored.
    // For example, tapping llPuntaje_3 makes tvPuntaje_3 blue, turns the other four black and sets
    // mCalificacion to 3. As a result, the single blue label always matches the last tap.
    requireView().findViewById<LinearLayout>(R.id.llPuntaje_5).setOnClickListener {

      // context!! throws if a click arrives while the fragment is not attached.
      requireView().findViewById<AppCompatTextView>(R.id.tvPuntaje_5).setTextColor(ContextCompat.getColor(context!!, R.color.tracklogBlue))
      requireView().findViewById<AppCompatTextView>(R.id.tvPuntaje_4).setTextColor(ContextCompat.getColor(context!!, R.color.black))
      requireView().findViewById<AppCompatTextView>(R.id.tvPuntaje_3).setTextColor(ContextCompat.getColor(context!!, R.color.black))
      requireView().findViewById<AppCompatTextView>(R.id.tvPuntaje_2).setTextColor(ContextCompat.getColor(context!!, R.color.black))
      requireView().findViewById<AppCompatTextView>(R.id.tvPuntaje_1).setTextColor(ContextCompat.getColor(context!!, R.color.black))

      mCalificacion = 5

    }

    requireView().findViewById<LinearLayout>(R.id.llPuntaje_4).setOnClickListener {

      requireView().findViewById<AppCompatTextView>(R.id.tvPuntaje_5).setTextColor(ContextCompat.getColor(context!!, R.color.black))
      requireView().findViewById<AppCompatTextView>(R.id.tvPuntaje_4).setTextColor(ContextCompat.getColor(context!!, R.color.tracklogBlue))
      requireView().findViewById<AppCompatTextView>(R.id.tvPuntaje_3).setTextColor(ContextCompat.getColor(context!!, R.color.black))
      requireView().findViewById<AppCompatTextView>(R.id.tvPuntaje_2).setTextColor(ContextCompat.getColor(context!!, R.color.black))
      requireView().findViewById<AppCompatTextView>(R.id.tvPuntaje_1).setTextColor(ContextCompat.getColor(context!!, R.color.black))

      mCalificacion = 4

    }

    requireView().findViewById<LinearLayout>(R.id.llPuntaje_3).setOnClickListener {

      requireView().findViewById<AppCompatTextView>(R.id.tvPuntaje_5).setTextColor(ContextCompat.getColor(context!!, R.color.black))
      requireView().findViewById<AppCompatTextView>(R.id.tvPuntaje_4).setTextColor(ContextCompat.getColor(context!!, R.color.black))
      requireView().findViewById<AppCompatTextView>(R.id.tvPuntaje_3).setTextColor(ContextCompat.getColor(context!!, R.color.tracklogBlue))
      requireView().findViewById<AppCompatTextView>(R.id.tvPuntaje_2).setTextColor(ContextCompat.getColor(context!!, R.color.black))
      requireView().findViewById<AppCompatTextView>(R.id.tvPuntaje_1).setTextColor(ContextCompat.getColor(context!!, R.color.black))

      mCalificacion = 3

    }

    requireView().findViewById<LinearLayout>(R.id.llPuntaje_2).setOnClickListener {

      requireView().findViewById<AppCompatTextView>(R.id.tvPuntaje_5).setTextColor(ContextCompat.getColor(context!!, R.color.black))
      requireView().findViewById<AppCompatTextView>(R.id.tvPuntaje_4).setTextColor(ContextCompat.getColor(context!!, R.color.black))
      requireView().findViewById<AppCompatTextView>(R.id.tvPuntaje_3).setTextColor(ContextCompat.getColor(context!!, R.color.black))
      requireView().findViewById<AppCompatTextView>(R.id.tvPuntaje_2).setTextColor(ContextCompat.getColor(context!!, R.color.tracklogBlue))
      requireView().findViewById<AppCompatTextView>(R.id.tvPuntaje_1).setTextColor(ContextCompat.getColor(context!!, R.color.black))

      mCalificacion = 2

    }

    requireView().findViewById<LinearLayout>(R.id.llPuntaje_1).setOnClickListener {

      requireView().findViewById<AppCompatTextView>(R.id.tvPuntaje_5).setTextColor(ContextCompat.getColor(context!!, R.color.black))
      requireView().findViewById<AppCompatTextView>(R.id.tvPuntaje_4).setTextColor(ContextCompat.getColor(context!!, R.color.black))
      requireView().findViewById<AppCompatTextView>(R.id.tvPuntaje_3).setTextColor(ContextCompat.getColor(context!!, R.color.black))
      requireView().findViewById<AppCompatTextView>(R.id.tvPuntaje_2).setTextColor(ContextCompat.getColor(context!!, R.color.black))
      requireView().findViewById<AppCompatTextView>(R.id.tvPuntaje_1).setTextColor(ContextCompat.getColor(context!!, R.color.tracklogBlue))

      mCalificacion = 1

    }

    requireView().findViewById<RelativeLayout>(R.id.rlCalificar).setOnClickListener {

      // This check catches the case where the button is pressed before any row has been tapped.
      if (mCalificacion == 0) {
        Toast.makeText(context!!, "Debe seleccionar una calificación válida", Toast.LENGTH_SHORT).show()
      } else {
        // The listener is called before data.calificacion is updated, so inside
        // onCalificacionSelected the object still holds its old score and the new one arrives only
        // as the second argument.
        listener.onCalificacionSelected(data, mCalificacion)
        data.calificacion = mCalificacion
        // Unlike dismiss, this call still closes the dialog if the host has already saved its
        // state, instead of throwing.
        dismissAllowingStateLoss()
      }

    }

  }

  /**
   * Callers implement this interface to receive the chosen score, and the host activity must
   * implement it for the dialog to survive recreation.
   */
  interface OcurrenciaCalificarListener {

    fun onCalificacionSelected(data: OcurrenciaIncidenciasResponseData, calificacion: Int)

  }

}
