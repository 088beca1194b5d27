/*
 * Shows fleet vehicles on a Google Map in two cluster layers, moving and stopped, and lets the
 * user search for a vehicle, select it, and act on it. onMapReady builds the cluster managers and
 * then calls setUpMap. setUpMap gets the location permission and the user's last location, then
 * starts the first vehicle load. Each unitsLiveData emission refills the shared list, rebinds the
 * search box and redraws markers through setupMarkers. While the fragment is resumed, a
 * main-thread task reloads every 10 s. The selection in mVehiculo and mIdVehiculo is set by a
 * marker tap and cleared by a map tap, and the bottom bar, share, call, alert and info window all
 * read it.
 */
package com.galvebex.tracklogevo.ui.fragment.map

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponseData
import com.galvebex.tracklogevo.ui.activity.contacts.ContactsActivity
import com.galvebex.tracklogevo.ui.activity.dashboard_truck.DashboardUnitActivity
import com.galvebex.tracklogevo.ui.activity.historic.HistoricActivity
import com.galvebex.tracklogevo.ui.dialog_fragment.loading.LoadingDialogManager
import com.galvebex.tracklogevo.ui.dialog_fragment.ocurrencia.OcurrenciaDialogFragment
import com.galvebex.tracklogevo.ui.fragment.map.adapter.VehicleAutocompleteAdapter
import com.galvebex.tracklogevo.ui.fragment.map.util.CustomClusterItem
import com.galvebex.tracklogevo.ui.fragment.map.util.CustomClusterRenderer
import com.galvebex.tracklogevo.util.CustomDateFormatter
import com.galvebex.tracklogevo.util.CustomPreferences
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.collections.MarkerManager

/**
 * mIdVehicle is the vehicle to focus on whenever units load; mIdVehiculo is the marker the user
 * has selected, and it is cleared by a map tap. mIdVehicle is kept in the arguments, so that the
 * fragment manager can recreate the fragment through the no-argument constructor.
 */
class MapFragment() : Fragment(), OnMapReadyCallback, ClusterManager.OnClusterItemClickListener<CustomClusterItem>{

    constructor(mIdVehicle: String?) : this() {
        arguments = Bundle().apply { putString("IdVehiculo", mIdVehicle) }
    }

    /**
     * Read from the arguments on each access, so it is null for a fragment built without the id or
     * with a null id.
     */
    val mIdVehicle: String? get() = arguments?.getString("IdVehiculo")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_map, container, false)
    }

    private var mIdVehiculo: String? = null
    /**
     * Holds vehicles whose speed is not "0"; created in onMapReady, and setupMarkers dereferences
     * it once mMap is set.
     */
    private var mClusterManagerMoving: ClusterManager<CustomClusterItem>? = null
    private var mClusterManagerStopped: ClusterManager<CustomClusterItem>? = null
    private lateinit var viewModel: MapViewModel
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Centre used by setupMarkers to split vehicles into near and far bands; while null the centre
     * is latitude 0, longitude 0.
     */
    private var lastLocation: Location? = null
    /**
     * Shared by the units observer, the search adapter, setupMarkers, getInfoView and the
     * dashboard lookup; it is cleared and refilled in place rather than replaced.
     */
    private var list: MutableList<VehiculoResponseData> = mutableListOf()
    /**
     * Stays true until setupMarkers has fitted the camera to the near band once.
     */
    private var mMoveCamera = true
    /**
     * Flipped by ivChange and handed to each CustomClusterItem when markers are rebuilt.
     */
    private var mShowPlate = true
    /**
     * Raised by setUpMap before each load that shows the loading dialog, and lowered by the units
     * observer.
     */
    private var mLoadingShown = 0
    private lateinit var mainHandler: Handler

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
        viewModel = ViewModelProviders.of(this).get(MapViewModel::class.java)
        // A null emission leaves the list, the search box and the markers as they were.
        viewModel.unitsLiveData.observe(this, Observer { t ->
            // Only loads that showed the loading dialog close it: the 10 s polls show none, and
            // must not close a dialog other work opened.
            if (mLoadingShown > 0) {
                mLoadingShown--
                LoadingDialogManager.mSharedInstance.dismissLoadingDialog()
            }
            if (t != null) {
                list.clear()
                list.addAll(t.result)
                val acSearch = view.findViewById<AppCompatAutoCompleteTextView>(R.id.acSearch)
                // A new adapter is built on every emission over the same list object.
                val adapter = VehicleAutocompleteAdapter(requireContext(), R.layout.row_autocomplete_vehicle, list)
                acSearch.setAdapter(adapter)

                // Suggestions start after the first typed character.
                acSearch.threshold = 1
                acSearch.setOnItemClickListener { parent, view, position, id ->
                    val data = parent.adapter.getItem(position) as VehiculoResponseData
                    val latLng = LatLng(data.latitud, data.longitud)
                    mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 19f))
                    // The threshold is raised to Int.MAX_VALUE while the plate text is set, so
                    // that setText does not open the suggestion list; it is put back to 1
                    // afterwards.
                    acSearch.threshold = Int.MAX_VALUE
                    acSearch.setText(data.placa)
                    acSearch.threshold = 1
                }
                setupMarkers()

                // Every load, including the 10 s polls, moves the camera back to this vehicle at
                // zoom 19 and writes its plate into the search box; ids are compared ignoring
                // case, and only the first match is used.
                if(mIdVehicle != null) {
                    for(data in list) {
                        if(data.idVehiculo.equals(mIdVehicle, true)) {
                            val latLng = LatLng(data.latitud, data.longitud)
                            mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 19f))
                            acSearch.threshold = Int.MAX_VALUE
                            acSearch.setText(data.placa)
                            acSearch.threshold = 1
                            break
                        }
                    }
                }
            }
        })
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireContext())

        // Fills the server template by replacing "<placa>", "<lattitud>" and "<longitud>"; for
        // example placa ABC at 1.5, 2.5 turns "<placa> <lattitud>,<longitud>" into "ABC 1.5,2.5".
        // With no vehicle selected, the plate becomes empty and each coordinate becomes "null".
        viewModel.compartirLiveData.observe(this, Observer{ t ->
            LoadingDialogManager.mSharedInstance.dismissLoadingDialog()
            val parametro = t.result
            var msg = parametro.replace("<placa>", mVehiculo?.placa ?: "")
            msg = msg.replace("<lattitud>", mVehiculo?.latitud.toString())
            msg = msg.replace("<longitud>", mVehiculo?.longitud.toString())
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Compartir")
            sharingIntent.putExtra(Intent.EXTRA_TEXT, msg)
            startActivity(Intent.createChooser(sharingIntent, "Compartir"))
        })

        view.findViewById<View>(R.id.llBottom).findViewById<LinearLayout>(R.id.llShare).setOnClickListener{
            // The dialog shown here is closed by the compartirLiveData observer above.
            LoadingDialogManager.mSharedInstance.showLoadingDialog(fragmentManager!!)
            viewModel.getParametroCompartir()
        }

        view.findViewById<View>(R.id.llBottom).findViewById<LinearLayout>(R.id.llRoutes)?.setOnClickListener {
            val intent = Intent(requireContext(), HistoricActivity::class.java)
            intent.putExtra("idVehiculo", mIdVehiculo)
            startActivity(intent)
        }

        view.findViewById<View>(R.id.llBottom).findViewById<LinearLayout>(R.id.llContacts)?.setOnClickListener {
            val intent = Intent(requireContext(), ContactsActivity::class.java)
            startActivity(intent)
        }

        // Finds the selected vehicle in the current list, ignoring case, to pass its plate, so the
        // selected id must still be in the latest load.
        view.findViewById<View>(R.id.llBottom).findViewById<LinearLayout>(R.id.llDashboard)?.setOnClickListener {
            var selectedVehiculoData: VehiculoResponseData? = null
            for(data in list) {
                if(data.idVehiculo.equals(mIdVehiculo, true)) {
                    selectedVehiculoData = data
                    break
                }
            }
            val intent = Intent(requireContext(), DashboardUnitActivity::class.java)
            intent.putExtra("idVehiculo", mIdVehiculo)
            intent.putExtra("placa", selectedVehiculoData!!.placa)
            startActivity(intent)
        }

        // Shows a toast when no vehicle is selected or the vehicle has no phone. Otherwise it
        // calls directly if CALL_PHONE is granted, or asks for it under request code 2; a grant
        // under that code taps this view again.
        view.findViewById<RelativeLayout>(R.id.rlPhone).setOnClickListener {
            if(mVehiculo == null || mVehiculo!!.telefono == null) {
                Toast.makeText(requireContext(), "No cuenta con un asesor asignado", Toast.LENGTH_SHORT).show()
            }
            else {
                val intent = Intent(Intent.ACTION_CALL)
                intent.data = Uri.parse("tel:" + mVehiculo!!.telefono!!)
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    startActivity(intent)
                } else {
                    requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), 2)
                }
            }

        }

        view.findViewById<RelativeLayout>(R.id.rlAlert).setOnClickListener {
            val mOcurrenciaDialogFragment = OcurrenciaDialogFragment()
            // The dialog gets whichever vehicle is selected at the moment of the tap.
            mOcurrenciaDialogFragment.mVehiculo = mVehiculo
            mOcurrenciaDialogFragment.show(fragmentManager!!, mOcurrenciaDialogFragment::class.java.name)
        }

        view.findViewById<AppCompatImageView>(R.id.ivTraffic).setOnClickListener {
            if(mMap != null) {
                mMap!!.isTrafficEnabled = !mMap!!.isTrafficEnabled
            }
        }
        // Switches between the normal and hybrid map types and swaps the button icon with each
        // switch.
        view.findViewById<AppCompatImageView>(R.id.ivMapType).setOnClickListener {
            if(mMap != null) {
                if(mMap!!.mapType == GoogleMap.MAP_TYPE_NORMAL) {
                    mMap!!.mapType = GoogleMap.MAP_TYPE_HYBRID
                    view.findViewById<AppCompatImageView>(R.id.ivMapType).setImageResource(R.drawable.img_mapa_mapa)
                }
                else{
                    mMap!!.mapType = GoogleMap.MAP_TYPE_NORMAL
                    view.findViewById<AppCompatImageView>(R.id.ivMapType).setImageResource(R.drawable.img_mapa_satelital)
                }
            }
        }

        view.findViewById<AppCompatImageView>(R.id.ivChange).setOnClickListener {
            // Rebuilding the markers is what makes every cluster item take the new flag.
            mShowPlate = !mShowPlate
            setupMarkers()
        }

        // Created here, before onResume first posts to it.
        mainHandler = Handler(Looper.getMainLooper())
    }

    override fun onPause() {
        super.onPause()
        // Removes the pending repost, so polling stops while the fragment is not resumed.
        mainHandler.removeCallbacks(updateDataTask)
    }

    override fun onResume() {
        super.onResume()
        // Posts at once, so a load starts on each resume and then repeats every 10 s.
        mainHandler.post(updateDataTask)
    }
    /**
     * Each run reschedules itself 10000 ms later on the same handler, so only the removal in
     * onPause stops the chain.
     */
    private val updateDataTask = object : Runnable {
        override fun run() {
            updateData()
            mainHandler.postDelayed(this, 10000)
        }
    }

    /**
     * Loads without the loading dialog and without touching mLoadingShown, unlike setUpMap.
     */
    fun updateData(){
        // setupMarkers fits the camera once, on the first markers drawn, and clears mMoveCamera;
        // the periodic refreshes then leave the camera where the user put it.
        viewModel.getVehiculos()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // The location request reaches setUpMap; code 2 is the call-phone request,
        // whose grant places the call that the tap asked for.
        when (requestCode) {
            CustomPreferences.LOCATION_PERMISSION_REQUEST_CODE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setUpMap()
                }
                return
            }
            2 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requireView().findViewById<RelativeLayout>(R.id.rlPhone).performClick()
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    /**
     * Without fine location, it asks for the permission and returns; a grant reaches setUpMap
     * again through onRequestPermissionsResult.
     */
    private fun setUpMap() {
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), CustomPreferences.LOCATION_PERMISSION_REQUEST_CODE)
            return
        }
        mMap?.isMyLocationEnabled = true
        // The callback runs later and may fire after the vehicles have arrived. A non-null
        // location becomes the banding centre, the camera moves there at zoom 12, and the markers
        // are redrawn around it.
        fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
            if (location != null) {
                lastLocation = location
                val latLng = LatLng(location.latitude, location.longitude)
                mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12f))
                setupMarkers()
            }
        }

        mLoadingShown++
        LoadingDialogManager.mSharedInstance.showLoadingDialog(fragmentManager!!)
        viewModel.getVehiculos()
    }

    /**
     * Null until onMapReady, and setupMarkers does nothing while it is null.
     */
    var mMap : GoogleMap? = null
    /**
     * The vehicle selected by a marker tap; cleared by a map tap.
     */
    var mVehiculo : VehiculoResponseData? = null
    /**
     * Clears both managers, splits the list into near and far bands around lastLocation, adds each
     * vehicle to the moving or stopped manager, and reclusters. Only the near band feeds the
     * one-time camera fit.
     */
    fun setupMarkers() {
        if(mMap == null)
            return
        mClusterManagerMoving!!.clearItems()
        mClusterManagerStopped!!.clearItems()

        val minus10Km = mutableListOf<VehiculoResponseData>()
        val plus10Km = mutableListOf<VehiculoResponseData>()

        val latitud = lastLocation?.latitude ?: 0.0
        val longitud = lastLocation?.longitude ?: 0.0

        val centerLocation = Location("center")
        centerLocation.latitude = latitud
        centerLocation.longitude = longitud

        var continueLooking = true
        var look = 1

        // The radius widens 10 km, then 20 km, then 1,000,000 km, and stops at the first pass that
        // finds any vehicle inside. For example, if the closest vehicle is 15 km away, pass one
        // finds none and pass two puts it in the near band. An empty list runs all three passes
        // and leaves both bands empty.
        while(continueLooking) {
            minus10Km.clear()
            plus10Km.clear()
            val maxDistance = if (look == 1) 10 //10Km
            else if (look == 2) 20 //20Km
            else {
                continueLooking = false
                1000000
            }
            for (data in list) {
                val dataLocation = Location("truck")
                dataLocation.latitude = data.latitud
                dataLocation.longitude = data.longitud

                // distanceTo returns metres, so the limit is scaled by 1000; the widest pass is
                // 1,000,000,000 m, which still fits in an Int.
                val distance = centerLocation.distanceTo(dataLocation)
                if (distance < maxDistance*1000) {
                    continueLooking = false
                    minus10Km.add(data)
                } else {
                    plus10Km.add(data)
                }
            }
            look = look + 1
        }

        if(minus10Km.size != 0) {
            var builder = LatLngBounds.Builder()
            for (data in minus10Km) {
                // Near vehicles at exactly 0.0 latitude or longitude are left off the map and out
                // of the bounds.
                if(data.latitud != 0.0 && data.longitud != 0.0) {
                    // Only the first space-separated token of velocidad is checked. "0 km/h"
                    // counts as stopped, "45 km/h" as moving, and a null speed becomes "" and
                    // counts as moving.
                    val velocidad = data.velocidad?.split(" ")?.get(0) ?: ""
                    val isMoving = velocidad.equals("0", true).not()
                    val latLng = LatLng(data.latitud, data.longitud)
                    builder.include(latLng)
                    val customClusterItem = CustomClusterItem(latLng, data, mShowPlate)
                    if (isMoving) {
                        mClusterManagerMoving!!.addItem(customClusterItem)
                    } else {
                        mClusterManagerStopped!!.addItem(customClusterItem)

                    }
                }
            }
            if(mMoveCamera) {
                val padding = 80 // offset from edges of the map in pixels
                val cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding)
                mMap?.animateCamera(cu)
                mMoveCamera = false
            }
        }

        // Far vehicles are drawn without the zero-coordinate check and do not affect the camera.
        if(plus10Km.size != 0) {
            for (data in plus10Km) {
                val velocidad = data.velocidad?.split(" ")?.get(0) ?: ""
                val isMoving = velocidad.equals("0", true).not()

                val latLng = LatLng(data.latitud, data.longitud)
                val customClusterItem = CustomClusterItem(latLng, data, mShowPlate)
                if (isMoving) {
                    mClusterManagerMoving!!.addItem(customClusterItem)
                } else {
                    mClusterManagerStopped!!.addItem(customClusterItem)

                }
            }
        }
        // Both managers are reclustered so that the cleared and re-added items are drawn again.
        mClusterManagerMoving!!.cluster()
        mClusterManagerStopped!!.cluster()
    }

    /**
     * Looks the vehicle up in the current list, ignoring case, and fills the info_window layout
     * from it. Returns null when the id is not in the list.
     */
    private fun getInfoView(idVehiculo: String): View? {
        var data: VehiculoResponseData? = null
        for(dataTemp in list) {
            if(dataTemp.idVehiculo.equals(idVehiculo, true)) {
                data = dataTemp
                break
            }
        }
        if(data != null) {
            val info = layoutInflater.inflate(R.layout.info_window, null)
            val tvPlaca = info.findViewById<TextView>(R.id.tvPlaca)
            val tvConductor = info.findViewById<TextView>(R.id.tvConductor)
            val tvFecha = info.findViewById<TextView>(R.id.tvFecha)
            val tvUbicacion = info.findViewById<TextView>(R.id.tvUbicacion)
            val tvVelocidad = info.findViewById<TextView>(R.id.tvVelocidad)
            val tvEvento = info.findViewById<TextView>(R.id.tvEvento)
            val tvMotor = info.findViewById<TextView>(R.id.tvMotor)

            tvPlaca.text = data.placa
            tvConductor.text = data.conductor
            tvFecha.text = CustomDateFormatter.formatDate(data.fecha)
            tvUbicacion.text = data.ubicacion
            tvVelocidad.text = data.velocidad
            tvEvento.text = data.evento
            // The second space-separated token of motor is shown, or the whole of a single word.
            tvMotor.text = data.motor?.split(" ")?.let { it.getOrNull(1) ?: it[0] }?.trim()

            return info
        }
        return null
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        // Rotation is turned off and map taps clear the selection. The tap hides the bottom bar,
        // phone and alert buttons, and passes the cleared id to both renderers.
        mMap?.getUiSettings()?.setRotateGesturesEnabled(false);
        mMap?.setOnMapClickListener {latLng: LatLng? ->
            requireView().findViewById<View>(R.id.llBottom).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rlPhone).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rlAlert).visibility = View.GONE
            mVehiculo = null
            mIdVehiculo = null
            (mClusterManagerStopped?.renderer as CustomClusterRenderer?)!!.setMIdVehiculoSelected(mIdVehiculo)
            (mClusterManagerMoving?.renderer as CustomClusterRenderer?)!!.setMIdVehiculoSelected(mIdVehiculo)
        }

        // One MarkerManager is shared by both cluster managers, so their two marker collections
        // sit on the same map.
        val markerManager = MarkerManager(mMap)

        mClusterManagerMoving = ClusterManager(requireContext(), mMap!!, markerManager)
        mClusterManagerMoving!!.setRenderer(
            CustomClusterRenderer(
                requireContext(),
                mMap!!,
                mClusterManagerMoving!!,
                R.color.tracklogBlue
            )
        )

        mClusterManagerStopped = ClusterManager(requireContext(), mMap!!, markerManager)
        mClusterManagerStopped!!.setRenderer(
            CustomClusterRenderer(
                requireContext(),
                mMap!!,
                mClusterManagerStopped!!,
                R.color.truck_orange
            )
        )

        // Clustering is allowed only below zoom 19, the zoom used when focusing a searched or
        // given vehicle, so that vehicle shows as a single marker. The map has one camera-idle
        // listener, which forwards the event to both managers.
        mMap?.setOnCameraIdleListener {
            (mClusterManagerMoving!!.renderer as CustomClusterRenderer).setShouldClusterZoom(mMap!!.cameraPosition.zoom < 19)
            (mClusterManagerStopped!!.renderer as CustomClusterRenderer).setShouldClusterZoom(
                mMap!!.cameraPosition.zoom < 19
            )

            mClusterManagerStopped!!.onCameraIdle()
            mClusterManagerMoving!!.onCameraIdle()
        }

        // Returning true marks the cluster tap as handled, so tapping a cluster does nothing
        // further.
        mClusterManagerMoving?.setOnClusterClickListener(object : ClusterManager.OnClusterClickListener<CustomClusterItem> {
            override fun onClusterClick(cluster: Cluster<CustomClusterItem>?): Boolean {
                return true
            }
        })
        mClusterManagerMoving?.setOnClusterItemClickListener(this)
        mClusterManagerStopped?.setOnClusterClickListener(object : ClusterManager.OnClusterClickListener<CustomClusterItem> {
            override fun onClusterClick(cluster: Cluster<CustomClusterItem>?): Boolean {
                return true
            }
        })
        mClusterManagerStopped?.setOnClusterItemClickListener(this)



        // Every marker's window shows the currently selected vehicle, not the tapped marker's own
        // data. Returning null from both methods leaves the map to show its default window.
        val infoAdapter = object : InfoWindowAdapter {
            override fun getInfoWindow(marker: Marker): View? {
                if(mIdVehiculo != null)
                    return getInfoView(mIdVehiculo!!)
                return null
            }

            override fun getInfoContents(marker: Marker): View? {
                return null
            }
        }
        mClusterManagerMoving!!.markerCollection.setInfoWindowAdapter(infoAdapter)
        mClusterManagerStopped!!.markerCollection.setInfoWindowAdapter(infoAdapter)
        // Called last, after both managers exist, because the location callback in setUpMap calls
        // setupMarkers, which uses them.
        setUpMap()
    }

    /**
     * Shows the bottom bar, phone and alert buttons, records the tapped vehicle, and marks it as
     * selected in both renderers. Returning false lets the map's default marker handling run
     * afterwards, opening the info window, which then reads the selection set here.
     */
    override fun onClusterItemClick(item: CustomClusterItem): Boolean {
        requireView().findViewById<View>(R.id.llBottom).visibility = View.VISIBLE
        requireView().findViewById<RelativeLayout>(R.id.rlPhone).visibility = View.VISIBLE
        requireView().findViewById<RelativeLayout>(R.id.rlAlert).visibility = View.VISIBLE
        mVehiculo = item.mVehiculo
        mIdVehiculo = mVehiculo!!.idVehiculo
        (mClusterManagerStopped?.renderer as CustomClusterRenderer?)!!.setMIdVehiculoSelected(mIdVehiculo)
        (mClusterManagerMoving?.renderer as CustomClusterRenderer?)!!.setMIdVehiculoSelected(mIdVehiculo)
        return false
    }
}
