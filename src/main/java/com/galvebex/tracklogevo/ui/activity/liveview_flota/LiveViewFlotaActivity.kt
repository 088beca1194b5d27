/*
 * Shows a fleet's vehicles live on a Google Map and lets the user act on one selected vehicle.
 * onCreate reads the fleet id and wires the observers and buttons. onMapReady builds two cluster
 * managers, moving and stopped, on one MarkerManager, then calls setUpMap, which gets the location
 * permission, the user's last location and the first vehicle load. Each unitsLiveData emission
 * replaces list and redraws through setupMarkers, which draws nothing until both mMap and
 * lastLocation are set, so the later of the two arrivals draws the markers. While the activity is
 * resumed, updateDataTask reloads the fleet every 10 seconds.
 */
package com.galvebex.tracklogevo.ui.activity.liveview_flota

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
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
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.collections.MarkerManager

import kotlinx.android.synthetic.main.activity_liveview_flotas.*
import kotlinx.android.synthetic.main.activity_liveview_flotas.view.*

class LiveViewFlotaActivity : AppCompatActivity(), OnMapReadyCallback, ClusterManager.OnClusterItemClickListener<CustomClusterItem> {

    // Source of both the vehicle list (unitsLiveData) and the share template (compartirLiveData);
    // created in onCreate before any observer or click can use it.
    lateinit var viewModel: LiveViewFlotaModel
    // Stays null until onMapReady runs, which is why the button listeners and setupMarkers check
    // it first.
    var mMap: GoogleMap? = null
    // Holds units whose speed's first token is "0" and draws them with the truck_orange renderer;
    // mClusterManagerMoving holds every other unit and uses tracklogBlue.
    private var mClusterManagerStopped: ClusterManager<CustomClusterItem>? = null
    private var mClusterManagerMoving: ClusterManager<CustomClusterItem>? = null

    // Replaced as a whole on each non-null emission; the autocomplete adapter, setupMarkers,
    // getInfoView and the dashboard lookup all read this same list.
    var list: MutableList<VehiculoResponseData> = mutableListOf()
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    // Set only by the last-location success callback in setUpMap; until then setupMarkers does
    // nothing.
    private var lastLocation: Location? = null
    // True until setupMarkers first fits the camera to nearby units.
    private var mMoveCamera = true
    private var mIdFlota: Int? = null
    // The selected vehicle: set in onClusterItemClick, cleared by a map click, and read by share,
    // phone and alert.
    var mVehiculo: VehiculoResponseData? = null
    // Passed into every CustomClusterItem; ivChange flips it and redraws.
    private var mShowPlate = true
    // Counts outstanding loads that opened the loading dialog, so the units observer closes only
    // those.
    private var mLoadingShown = 0

    // Id of the selected vehicle; the renderers, the info window, the routes button and the
    // dashboard button all use it.
    private var mIdVehiculo: String? = null

    // Created at the end of onCreate, so it exists before onResume posts updateDataTask.
    private lateinit var mainHandler: Handler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_liveview_flotas)
        val toolBar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolBar)
        supportActionBar!!.setTitle("")
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // The map arrives later through onMapReady; everything map-related waits for that
        // callback.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        // Bundle.getInt returns 0 when the extras exist but lack "IdFlota"; with no extras at all
        // mIdFlota stays null.
        intent?.let { intent ->
            intent.extras?.let {
                mIdFlota = it.getInt("IdFlota")
            }
        }
        // ViewModelProviders keeps the same model across configuration changes, so a rotation
        // keeps its LiveData values.
        viewModel = ViewModelProviders.of(this).get(LiveViewFlotaModel::class.java)
        viewModel.unitsLiveData.observe(this, Observer {
            // Only loads that showed the loading dialog close it: the 10 s polls show none, and
            // must not close a dialog other work opened.
            if (mLoadingShown > 0) {
                mLoadingShown--
                LoadingDialogManager.mSharedInstance.dismissLoadingDialog()
            }
            // A null emission leaves list and the markers as they were.
            if (it != null) {
                list.clear()
                list.addAll(it.result)
                // The adapter is rebuilt on every emission, polls included, so suggestions follow
                // the newest list.
                acSearch.setAdapter(VehicleAutocompleteAdapter(this, R.layout.row_autocomplete_vehicle, list))
                acSearch.threshold = 1
                // Picking a suggestion zooms to 19, the zoom at which the camera-idle listener
                // stops clustering, so the unit shows as its own marker.
                acSearch.setOnItemClickListener { adapterView, _, i, _ ->
                    val data = adapterView.getAdapter().getItem(i) as VehiculoResponseData
                    val latLng = LatLng(data.latitud, data.longitud)
                    mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 19f))
                    // Raising the threshold while the plate is written keeps setText from
                    // filtering and reopening the dropdown; it is set back to 1 afterwards.
                    acSearch.threshold = Int.MAX_VALUE
                    acSearch.setText(data.placa)
                    acSearch.threshold = 1
                }
                setupMarkers()
            }
        })
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        viewModel.compartirLiveData.observe(this, Observer {
            // Closes the dialog that the share button opened.
            LoadingDialogManager.mSharedInstance.dismissLoadingDialog()
            var shareText = it.result
            // The template's <placa>, <lattitud> and <longitud> tokens become the selected
            // vehicle's plate and coordinates.
            shareText = shareText.replace("<placa>", mVehiculo?.placa ?: "")
            shareText = shareText.replace("<lattitud>", mVehiculo?.latitud.toString())
            shareText = shareText.replace("<longitud>", mVehiculo?.longitud.toString())

            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, "Compartir")
            intent.putExtra(Intent.EXTRA_TEXT, shareText)
            startActivity(Intent.createChooser(intent, "Compartir"))
        })

        // The share result arrives asynchronously in the compartirLiveData observer above, which
        // builds the chooser.
        llBottom.llShare.setOnClickListener {
            LoadingDialogManager.mSharedInstance.showLoadingDialog(supportFragmentManager)
            viewModel.getParametroCompartir()
        }
        llBottom.llRoutes?.let {
            it.setOnClickListener {
                val intent = Intent(this, HistoricActivity::class.java)
                // Hands the selected vehicle's id to the history screen.
                intent.putExtra("idVehiculo", mIdVehiculo)
                startActivity(intent)
            }
        }
        llBottom.llContacts?.let {
            it.setOnClickListener {
                val intent = Intent(this, ContactsActivity::class.java)
                startActivity(intent)
            }
        }
        llBottom.llDashboard?.let {
            it.setOnClickListener {
                // Finds the selected vehicle's plate by matching mIdVehiculo in list without
                // regard to case.
                var selData: VehiculoResponseData? = null
                for (data in list) {
                    if (data.idVehiculo.equals(mIdVehiculo, true)) {
                        selData = data
                        break
                    }
                }
                val intent = Intent(this, DashboardUnitActivity::class.java)
                intent.putExtra("idVehiculo", mIdVehiculo)
                intent.putExtra("placa", selData!!.placa)
                startActivity(intent)
            }
        }

        rlPhone.setOnClickListener {
            // With no vehicle or no telefono only a toast appears; otherwise the call starts, or
            // the phone permission is requested with code 2, whose grant clicks this button again.
            if (mVehiculo != null && mVehiculo!!.telefono != null) {
                val intent = Intent(Intent.ACTION_CALL)
                intent.data = Uri.parse("tel:" + mVehiculo!!.telefono)
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    startActivity(intent)
                } else {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), 2)
                }
            } else {
                Toast.makeText(this, "No cuenta con un asesor asignado", Toast.LENGTH_SHORT).show()
            }
        }

        rlAlert.setOnClickListener {
            val ocurrenciaDialogFragment = OcurrenciaDialogFragment()
            // The occurrence dialog gets the currently selected vehicle.
            ocurrenciaDialogFragment.mVehiculo = this.mVehiculo
            ocurrenciaDialogFragment.show(supportFragmentManager, ocurrenciaDialogFragment.javaClass.name)
        }



        ivTraffic.setOnClickListener {
            // Flips the traffic layer on the current map.
            if (mMap != null) mMap!!.isTrafficEnabled = !mMap!!.isTrafficEnabled
        }

        ivMapType.setOnClickListener {
            if (mMap != null) {
                // Switches between normal and hybrid; the icon is set to the image of the mode the
                // next tap leads to.
                if (mMap!!.mapType == GoogleMap.MAP_TYPE_NORMAL) {
                    mMap!!.mapType = GoogleMap.MAP_TYPE_HYBRID
                    ivMapType.setImageResource(R.drawable.img_mapa_mapa)
                } else {
                    mMap!!.mapType = GoogleMap.MAP_TYPE_NORMAL
                    ivMapType.setImageResource(R.drawable.img_mapa_satelital)
                }
            }
        }
        ivChange.setOnClickListener {
            // Every marker is rebuilt so its label follows the new flag.
            mShowPlate = !mShowPlate
            setupMarkers()
        }
        // Must run before onResume, which posts updateDataTask on this handler.
        mainHandler = Handler(getMainLooper())

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow closes the screen.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    // Each run loads the data and schedules itself again 10000 ms later, so the chain continues
    // until onPause removes it.
    private val updateDataTask = object : Runnable {
        override fun run() {
            updateData()
            mainHandler.postDelayed(this, 10000)
        }
    }


    override fun onPause() {
        super.onPause()
        // Removing the pending run stops polling while the screen is hidden; onResume starts the
        // chain again with an immediate run.
        mainHandler.removeCallbacks(updateDataTask)
    }

    override fun onResume() {
        super.onResume()
        mainHandler.post(updateDataTask)
    }


    // Polls without showing a dialog or touching mLoadingShown, so its emissions dismiss nothing.
    fun updateData() {
        // setupMarkers fits the camera once, on the first markers drawn, and clears mMoveCamera;
        // the periodic refreshes then leave the camera where the user put it.
        // mIdFlota is only assigned when the launching intent carries extras. Without them this !!
        // throws.
        viewModel.getVehiculosPorFlota(mIdFlota!!)

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            CustomPreferences.LOCATION_PERMISSION_REQUEST_CODE -> {
                // This is the location request; code 2, the phone one, places the call.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setUpMap()
                }
            }
            // Code 2 is the phone request; clicking rlPhone again checks the permission again and
            // starts the call.
            2 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) rlPhone.performClick()
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    // Called from onMapReady and again after the location permission is granted. Without the
    // permission it only asks and returns, and the grant brings control back here.
    private fun setUpMap() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), CustomPreferences.LOCATION_PERMISSION_REQUEST_CODE)
            return
        }
        // With the permission held, this turns on the my-location layer, then fetches the last
        // location while also starting a load.
        mMap?.isMyLocationEnabled = true
        fusedLocationClient.lastLocation
            .addOnSuccessListener { location: Location? ->
                // Got last known location. In some rare situations this can be null.
                if (location != null) {
                    // The zoom-12 move to the user comes first; setupMarkers may then start its
                    // own fit to nearby units on top of it.
                    val myLocationNew = LatLng(location.getLatitude(), location.getLongitude())
                    lastLocation = location
                    mMap?.apply {
                        animateCamera(CameraUpdateFactory.newLatLngZoom(myLocationNew, 12f))
                    }
                    setupMarkers()
                }
            }
        // Counting the load before the dialog opens lets the units observer match one dismissal to
        // it.
        mLoadingShown++
        LoadingDialogManager.mSharedInstance.showLoadingDialog(supportFragmentManager)
        viewModel.getVehiculosPorFlota(mIdFlota!!)
    }

    // Called from the units observer, the location callback and ivChange. It clears both managers,
    // rebuilds them from list, then reclusters.
    fun setupMarkers() {
        if (mMap != null && lastLocation != null) {
            mClusterManagerMoving!!.clearItems()
            mClusterManagerStopped!!.clearItems()
            val nearUnits: MutableList<VehiculoResponseData> = mutableListOf()
            val farUnits: MutableList<VehiculoResponseData> = mutableListOf()
            val lat: Double = lastLocation?.getLatitude() ?: 0.0
            val lng = lastLocation?.getLongitude() ?: 0.0
            val centerLocation = Location("center")
            centerLocation.latitude = lat
            centerLocation.longitude = lng
            // Widen the radius (in km) until at least one unit lies near the user's location
            var nivel = 1
            var iterate = true
            // Level 1 uses 10 km, level 2 uses 20 km, and level 3 uses 1,000,000 km, which takes
            // in every unit and ends the loop. Example: if the nearest unit is 15 km away, level 1
            // finds none and level 2 makes it near. With an empty list all three levels run and
            // both lists stay empty.
            while (iterate) {
                nearUnits.clear()
                farUnits.clear()
                var offset: Int

                when (nivel) {
                    1 -> offset = 10
                    2 -> offset = 20
                    else -> {
                        offset = 1000000
                        iterate = false
                    }
                }
                for (data in list) {
                    val location = Location("truck")
                    location.latitude = data.latitud
                    location.longitude = data.longitud
                    // distanceTo gives metres, hence the multiplication by 1000; the largest
                    // value, 1000000 * 1000, still fits in an Int.
                    if (centerLocation.distanceTo(location) < (offset * 1000)) {
                        nearUnits.add(data)
                        // Clearing iterate here ends the loop only after this level's pass over
                        // all units.
                        iterate = false
                    } else {
                        farUnits.add(data)
                    }
                }
                nivel++
            }

            if (nearUnits.size != 0) {


                val builder = LatLngBounds.builder()
                for (data in nearUnits) {
                    // A near unit with a latitude or longitude of exactly 0.0 is neither drawn nor
                    // added to the bounds.
                    if (data.latitud != 0.0 && data.longitud != 0.0) {
                        // Only a first space-separated token of exactly "0" counts as stopped; a
                        // missing velocidad gives "" and counts as moving.
                        val speed = data.velocidad?.split(" ")?.get(0) ?: ""
                        val vehicleMoving = !speed.equals("0", true)
                        val latLng = LatLng(data.latitud, data.longitud)

                        builder.include(latLng);

                        val item = CustomClusterItem(latLng, data, mShowPlate)
                        if (vehicleMoving) {
                            mClusterManagerMoving!!.addItem(item)
                        } else {
                            mClusterManagerStopped!!.addItem(item)

                        }

                    }
                }


                if (mMoveCamera) {
                    val bounds = builder.build()
                    // Fits the near units with 80 px of padding; clearing mMoveCamera keeps later
                    // redraws from moving the camera.
                    val cu = CameraUpdateFactory.newLatLngBounds(bounds, 80)
                    mMap?.animateCamera(cu)
                    mMoveCamera = false
                }
            }


            // Far units are drawn too, but they never affect the camera fit.
            if (farUnits.size != 0) {

                for (data in farUnits) {
                    val speed = data.velocidad?.split(" ")?.get(0) ?: ""
                    val vehicleMoving = !speed.equals("0", true)
                    val latLng = LatLng(data.latitud, data.longitud)
                    val item = CustomClusterItem(latLng, data, mShowPlate)
                    if (vehicleMoving) {
                        mClusterManagerMoving!!.addItem(item)
                    } else {
                        mClusterManagerStopped!!.addItem(item)

                    }

                }

            }
            // Reclustering makes the cleared and re-added items appear on the map.
            mClusterManagerMoving!!.cluster()
            mClusterManagerStopped!!.cluster()
        }
    }

    // Uses the id it is given, here always mIdVehiculo, rather than the tapped marker. A null
    // result makes the map fall back to getInfoContents.
    private fun getInfoView(idVehiculo: String): View? {
        var selData: VehiculoResponseData? = null
        for (data in list) {
            if (data.idVehiculo.equals(idVehiculo, true)) {
                selData = data
                break
            }
        }
        selData?.let { data ->
            val view = layoutInflater.inflate(R.layout.info_window, null)
            val tvPlaca: TextView = view.findViewById(R.id.tvPlaca)
            val tvConductor: TextView = view.findViewById(R.id.tvConductor)
            val tvFecha: TextView = view.findViewById(R.id.tvFecha)
            val tvUbicacion: TextView = view.findViewById(R.id.tvUbicacion)
            val tvVelocidad: TextView = view.findViewById(R.id.tvVelocidad)
            val tvEvento: TextView = view.findViewById(R.id.tvEvento)
            val tvMotor: TextView = view.findViewById(R.id.tvMotor)
            tvPlaca.text = data.placa
            tvConductor.text = data.conductor
            tvFecha.text = CustomDateFormatter.formatDate(data.fecha)
            tvUbicacion.text = data.ubicacion
            tvVelocidad.text = data.velocidad
            tvEvento.text = data.evento
            // Only the second space-separated token of motor is shown, or the whole of a single word.
            val motor = data.motor?.split(" ")?.let { it.getOrNull(1) ?: it[0] }
            tvMotor.text = motor?.trim()
            return view
        }
        return null
    }

    // Disables rotation, wires the map click, builds both cluster managers and the shared
    // info-window adapter, then calls setUpMap.
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap?.let {
            it.uiSettings.isRotateGesturesEnabled = false
        }

        mMap?.let {
            it.setOnMapClickListener {
                // A tap on empty map hides the vehicle controls and clears the highlight in both
                // renderers.
                llBottom.visibility = View.GONE
                rlPhone.visibility = View.GONE
                rlAlert.visibility = View.GONE
                mVehiculo = null
                mIdVehiculo = null
                (mClusterManagerStopped?.renderer as CustomClusterRenderer).setMIdVehiculoSelected(mIdVehiculo)
                (mClusterManagerMoving?.renderer as CustomClusterRenderer).setMIdVehiculoSelected(mIdVehiculo)

            }
        }


        // One MarkerManager shared by both cluster managers lets their marker collections live on
        // the same map.
        val markerManager = MarkerManager(mMap)
        mClusterManagerMoving = ClusterManager<CustomClusterItem>(this, mMap!!, markerManager)
        mClusterManagerMoving?.renderer = CustomClusterRenderer(this, mMap!!, mClusterManagerMoving!!, R.color.tracklogBlue)

        mClusterManagerStopped = ClusterManager<CustomClusterItem>(this, mMap!!, markerManager)
        mClusterManagerStopped?.renderer = CustomClusterRenderer(this, mMap!!, mClusterManagerStopped!!, R.color.truck_orange)


        // The map has a single camera-idle listener, so both managers are forwarded here. Below
        // zoom 19 they cluster; for example 18.5 clusters and 19 shows single markers.
        mMap!!.setOnCameraIdleListener {
            ((mClusterManagerMoving!!.renderer) as CustomClusterRenderer).setShouldClusterZoom(mMap!!.cameraPosition.zoom < 19)
            ((mClusterManagerStopped!!.renderer) as CustomClusterRenderer).setShouldClusterZoom(mMap!!.cameraPosition.zoom < 19)
            mClusterManagerStopped!!.onCameraIdle()
            mClusterManagerMoving!!.onCameraIdle()
        }

        // Returning true consumes cluster taps, so tapping a cluster does nothing.
        mClusterManagerMoving?.setOnClusterClickListener { _ -> true}
        // Taps on single units go to onClusterItemClick.
        mClusterManagerMoving?.setOnClusterItemClickListener(this)

        mClusterManagerStopped?.setOnClusterClickListener { _ -> true}
        mClusterManagerStopped?.setOnClusterItemClickListener(this)

        val adapter = object : GoogleMap.InfoWindowAdapter {
            override fun getInfoWindow(marker: Marker?): View? {
                // The info window always describes the selected vehicle, which onClusterItemClick
                // sets before the window is built.
                return mIdVehiculo?.let { getInfoView(it) }
            }

            // Defines the contents of the InfoWindow
            override fun getInfoContents(marker: Marker?): View? {
                return null
            }
        }
        // Each manager's marker collection needs the adapter, since clicks and info windows are
        // handled per collection.
        mClusterManagerMoving?.markerCollection?.setInfoWindowAdapter(adapter)
        mClusterManagerStopped?.markerCollection?.setInfoWindowAdapter(adapter)


        // Runs last because its location callback calls setupMarkers, which uses both managers
        // through !!.
        setUpMap()

    }

    // Shows the bottom bar and the action buttons, stores the tapped vehicle and highlights it in
    // both renderers.
    override fun onClusterItemClick(item: CustomClusterItem): Boolean {
        llBottom.visibility = View.VISIBLE
        rlPhone.visibility = View.VISIBLE
        rlAlert.visibility = View.VISIBLE

        mVehiculo = item.mVehiculo
        mIdVehiculo = mVehiculo!!.idVehiculo
        (mClusterManagerStopped?.renderer as CustomClusterRenderer).setMIdVehiculoSelected(mIdVehiculo)
        (mClusterManagerMoving?.renderer as CustomClusterRenderer).setMIdVehiculoSelected(mIdVehiculo)

        // Returning false lets the map's default marker-click handling run, which opens the info
        // window built from mIdVehiculo.
        return false
    }


}
