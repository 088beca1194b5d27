/*
 * Shows a screen of report rows and opens the matching report activity when one is tapped.
 * onCreateView inflates the layout, and onViewCreated then sets one click listener per row. Each
 * listener builds an explicit Intent for its activity, adds the vehicle id read from the
 * arguments, and starts it.
 */
package com.galvebex.tracklogevo.ui.fragment.reportes

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.ui.activity.historic.HistoricActivity
import com.galvebex.tracklogevo.ui.activity.reporte_alarmas.ReporteAlarmasActivity
import com.galvebex.tracklogevo.ui.activity.reporte_detallado.ReporteDetalladoActivity
import com.galvebex.tracklogevo.ui.activity.reporte_eventos.ReporteEventosActivity
import com.galvebex.tracklogevo.ui.activity.reporte_eventos_geocercas.ReporteEventosGeocercasActivity
import com.galvebex.tracklogevo.ui.activity.reporte_incidencias.ReporteIncidenciasActivity
import com.galvebex.tracklogevo.ui.activity.reporte_journey.ReporteJourneyActivity
import com.galvebex.tracklogevo.ui.activity.reporte_paradas.ReporteParadasActivity

/**
 * The vehicle id comes in through the constructor and is sent as the "idVehiculo" extra by every
 * report entry but incidencias, which has no vehicle filter. It is kept in the arguments, so that
 * the fragment manager can recreate the fragment through the no-argument constructor.
 */
class ReportesFragment() : Fragment() {

    /**
     * The vehicle id reaches the fragment only through this constructor. If the fragment is made
     * with the no-argument constructor and never given arguments, every read of mIdVehicle throws.
     */
    constructor(mIdVehicle: String) : this() {
        arguments = Bundle().apply { putString("idVehiculo", mIdVehicle) }
    }

    /**
     * The id is read from the arguments on each access and never cached. requireArguments throws
     * IllegalStateException when no arguments were set, and !! throws when the Bundle lacks the
     * key. Because the read happens inside the click listeners, such a failure shows up only when
     * a row is tapped.
     */
    val mIdVehicle: String get() = requireArguments().getString("idVehiculo")!!

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_reportes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The listeners are set here because requireView() succeeds only after onCreateView has
        // returned a view.
        requireView().findViewById<RelativeLayout>(R.id.rlRutas).setOnClickListener {
            // context!! throws if the fragment is detached when the tap is handled. The id extra
            // is read at tap time, not when the listener is set.
            val intent = Intent(context!!, HistoricActivity::class.java)
            intent.putExtra("idVehiculo", mIdVehicle)
            startActivity(intent)
        }

        requireView().findViewById<RelativeLayout>(R.id.rlDetallado).setOnClickListener {
            val intent = Intent(context!!, ReporteDetalladoActivity::class.java)
            intent.putExtra("idVehiculo", mIdVehicle)
            startActivity(intent)
        }

        requireView().findViewById<RelativeLayout>(R.id.rlJourney).setOnClickListener {
            val intent = Intent(context!!, ReporteJourneyActivity::class.java)
            intent.putExtra("idVehiculo", mIdVehicle)
            startActivity(intent)
        }

        requireView().findViewById<RelativeLayout>(R.id.rlAlarmas).setOnClickListener {
            val intent = Intent(context!!, ReporteAlarmasActivity::class.java)
            intent.putExtra("idVehiculo", mIdVehicle)
            startActivity(intent)
        }

        requireView().findViewById<RelativeLayout>(R.id.rlGeocercas).setOnClickListener {
            val intent = Intent(context!!, ReporteEventosGeocercasActivity::class.java)
            intent.putExtra("idVehiculo", mIdVehicle)
            startActivity(intent)
        }

        // The incidencias screen has no vehicle filter, so it is started without the extra.
        requireView().findViewById<RelativeLayout>(R.id.rlIncidencias).setOnClickListener {
            val intent = Intent(context!!, ReporteIncidenciasActivity::class.java)
            startActivity(intent)
        }

        requireView().findViewById<RelativeLayout>(R.id.rlEventos).setOnClickListener {
            val intent = Intent(context!!, ReporteEventosActivity::class.java)
            intent.putExtra("idVehiculo", mIdVehicle)
            startActivity(intent)
        }

        requireView().findViewById<RelativeLayout>(R.id.rlParadas).setOnClickListener {
            // Each row follows the same steps and differs only in its view id and target activity.
            val intent = Intent(context!!, ReporteParadasActivity::class.java)
            intent.putExtra("idVehiculo", mIdVehicle)
            startActivity(intent)
        }

    }
}
