/*
 * Shows the user's geofences both as circles on a Google map and as rows in a list, and lets the
 * user add, edit, focus or deactivate them. Loading starts only after onMapReady: setUpMap checks
 * the location permission, centres the camera on the last known location, shows the loading dialog
 * and asks the view model for geofences. Each geocercasLiveData response replaces the list, and
 * setupGeocercas redraws it onto the map and the adapter. A delete goes through the view model,
 * and the deleteLiveData observer then reloads everything.
 */
package com.galvebex.tracklogevo.ui.fragment.geocerca

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.response.geocerca.GeocercaResponseData
import com.galvebex.tracklogevo.ui.activity.geocerca.GeocercaActivity
import com.galvebex.tracklogevo.ui.dialog_fragment.loading.LoadingDialogManager
import com.galvebex.tracklogevo.ui.fragment.geocerca.adapter.GeocercaRecyclerAdapter
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import kotlinx.android.synthetic.main.fragment_geocerca.*

class GeocercaFragment : Fragment(), OnMapReadyCallback, GeocercaRecyclerAdapter.GeocercaListener {

    companion object {
        /**
         * onRequestPermissionsResult matches this code so that setUpMap runs again once the
         * location permission is granted.
         */
        private const val LOCATION_PERMISSION_REQUEST_CODE = 1
    }

    private lateinit var viewModel: GeocercaViewModel

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    // Stays null until onMapReady, so the click handlers and onResume do nothing before the map
    // exists.
    private var mMap: GoogleMap? = null
    private lateinit var lastLocation: Location

    // Holds the latest server result; each response replaces it completely before it is drawn.
    private var list: MutableList<GeocercaResponseData> = mutableListOf()

    private lateinit var mAdapter: GeocercaRecyclerAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_geocerca, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getMapAsync later calls onMapReady, which triggers the first load.
        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        rlAdd.setOnClickListener {
            val intent = Intent(activity, GeocercaActivity::class.java)
            startActivity(intent)
        }

        mAdapter = GeocercaRecyclerAdapter(context!!, this@GeocercaFragment)

        rvRecycler.adapter = mAdapter

        viewModel = ViewModelProviders.of(this).get(GeocercaViewModel::class.java)

        // Dismisses the loading dialog even when the response is null; a non-null response
        // replaces the list and redraws the map and rows.
        viewModel.geocercasLiveData.observe(viewLifecycleOwner, Observer { response ->
            LoadingDialogManager.mSharedInstance.dismissLoadingDialog()
            response?.let {
                list.clear()
                list.addAll(it.result)
                setupGeocercas()
            }
        })

        viewModel.deleteLiveData.observe(viewLifecycleOwner, Observer { response ->
            LoadingDialogManager.mSharedInstance.dismissLoadingDialog()
            response?.let {
                Toast.makeText(context!!, it.result, Toast.LENGTH_SHORT).show()
            }
            // Refetches even when the response is null, so the map and list are rebuilt after
            // every delete attempt.
            viewModel.getGeocercas()
        })

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context!!)

        ivTraffic.setOnClickListener {
            mMap?.let {
                it.isTrafficEnabled = !it.isTrafficEnabled
            }
        }

        ivMapType.setOnClickListener {
            mMap?.let {
                // Any map type other than normal falls into the else branch and becomes normal,
                // and the icon changes with each toggle.
                if(it.mapType == GoogleMap.MAP_TYPE_NORMAL) {
                    it.mapType = GoogleMap.MAP_TYPE_HYBRID
                    ivMapType.setImageResource(R.drawable.img_mapa_mapa)
                } else {
                    it.mapType = GoogleMap.MAP_TYPE_NORMAL
                    ivMapType.setImageResource(R.drawable.img_mapa_satelital)
                }
            }
        }

    }

    override fun onResume() {
        super.onResume()
        // Skipped until the map exists, because setUpMap does the first load; after that, each
        // return to the fragment, for example from GeocercaActivity, refetches the data.
        if(mMap != null)
            viewModel.getGeocercas()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        when (requestCode) {
            LOCATION_PERMISSION_REQUEST_CODE -> {
                // An empty result, as from a cancelled request, leaves the map without location
                // and without loading any geofences.
                if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setUpMap()
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun setUpMap() {
        // 1 Cheaquer si tenemos los permisos necesarios
        // 2 Si tenemos permisos, posicionamos el mapa a las coordenadas GPS
        if(ActivityCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Returns without fetching; the grant path in onRequestPermissionsResult calls
            // setUpMap again.
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST_CODE)
            return
        } else {
            mMap!!.isMyLocationEnabled = true
            // lastLocation can be null when no fix is cached, and the camera then keeps its
            // position.
            fusedLocationClient.lastLocation.addOnSuccessListener {
                if(it != null) {
                    lastLocation = it
                    val currentLatLng = LatLng(lastLocation.latitude, lastLocation.longitude)
                    mMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 14f))
                }
            }

            // The geocercasLiveData observer dismisses this dialog when the response arrives.
            LoadingDialogManager.mSharedInstance.showLoadingDialog(fragmentManager!!)
            viewModel.getGeocercas()
        }
    }

    private fun setupGeocercas() {
        // Clearing the circles and the adapter rows first keeps repeated responses from drawing
        // duplicates.
        mMap?.clear()
        mAdapter.list.clear()
        list.forEach {
            val circle = CircleOptions()
                .center(LatLng(it.latitud, it.longitud))
                .radius(it.radio * 1.0)
                .strokeWidth(2f)
                .strokeColor(ContextCompat.getColor(context!!, R.color.tracklogBlue))
                .fillColor(ContextCompat.getColor(context!!, R.color.truck_green_circle))

            mMap?.addCircle(circle)
            mAdapter.list.add(it)
        }
        mAdapter.notifyDataSetChanged()
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        // Throws if the map callback delivers null.
        mMap = googleMap!!
        mMap!!.uiSettings.isRotateGesturesEnabled = false //Evita la rotacion del mapa multitouch
        setUpMap()
    }

    override fun onGeocercaSelected(data: GeocercaResponseData, position: Int) {
        if(mMap != null) {
            val latLng = LatLng(data.latitud, data.longitud)
            var zoom = 14f

            when {
                // Smaller geofences get a closer zoom: radio 80 gives 16, radio 300 gives 15, and
                // 500 or more keeps 14.
                data.radio < 100 -> {
                    zoom = 16f
                }
                data.radio < 500 -> {
                    zoom = 15f
                }
            }
            mMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom))
        }
    }

    override fun onGeocercaEditSelected(data: GeocercaResponseData, position: Int) {
        val moshi = Moshi.Builder().build()
        val jsonAdapter: JsonAdapter<GeocercaResponseData> = moshi.adapter(GeocercaResponseData::class.java)
        val intent = Intent(activity, GeocercaActivity::class.java)
        // The item is passed as a Moshi JSON string under "data", while rlAdd opens the same
        // activity without this extra.
        intent.putExtra("data", jsonAdapter.toJson(data))
        startActivity(intent)
    }

    override fun onGeocercaDeleteSelected(data: GeocercaResponseData, position: Int) {
        LoadingDialogManager.mSharedInstance.showLoadingDialog(fragmentManager!!)
        // The deleteLiveData observer handles the result by dismissing the dialog, showing a toast
        // and reloading the list.
        viewModel.postGeocercaDesactivar(data.id)
    }
}
