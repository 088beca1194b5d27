/*
 * Shows a guest's assigned vehicles on a Google Map and, while the screen is in the foreground,
 * refreshes their positions and re-checks the guest's access period every 10 seconds. The vehicle
 * IDs and the start and end dates come from intent extras. updateData posts both requests to
 * InvitadosMapViewModel, whose LiveData observers either replace the vehicle list and redraw it or
 * close the screen when the date check fails. Markers are drawn only once the map is ready and the
 * device location is known; they are split between two cluster managers that share one
 * MarkerManager, one for moving vehicles and one for stopped vehicles, each with its own colour.
 * Tapping a marker selects that vehicle, opens its info window and shows the routes panel, which
 * starts InvitadosHistoricActivity with the whole vehicle list.
 */
package com.galvebex.tracklogevo.ui.activity.invitados.map

import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.request.invitados.VehiculoInvitadoListaRequest
import com.galvebex.tracklogevo.network.request.usuario.UsuarioValidarFechaRequest
import com.galvebex.tracklogevo.network.response.BooleanResponse
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponse
import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponseData
import com.galvebex.tracklogevo.ui.activity.invitados.historic.InvitadosHistoricActivity
import com.galvebex.tracklogevo.ui.dialog_fragment.loading.LoadingDialogManager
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
import com.squareup.moshi.Moshi

@Suppress("DEPRECATION")
class InvitadosMapActivity: AppCompatActivity(), OnMapReadyCallback,
    ClusterManager.OnClusterItemClickListener<CustomClusterItem> {


    private lateinit var viewModelInvitados: InvitadosMapViewModel

    /**
     * Reposts itself every 10 s (10 * 1000 ms) on mainHandler. onResume posts the first run, and
     * the chain stops only when onPause removes it. mainHandler is assigned in onCreate, before
     * onResume can run.
     */
    private val updateDataTask = object : Runnable {
        override fun run() {
            updateData()
            mainHandler.postDelayed(this, 10 * 1000)
        }
    }

    private lateinit var fusedLocationClient: FusedLocationProviderClient


    private lateinit var mainHandler: Handler
    /**
     * Null until onMapReady. The click handlers and setupMarkers check it or use safe calls before
     * touching the map.
     */
    private var mMap: GoogleMap? = null

    /**
     * Set only by a non-null result from the fused location provider. setupMarkers does nothing
     * until it is set.
     */
    private var lastLocation: Location? = null
    /**
     * Latest vehicles from the server. The units observer replaces it wholesale, and setupMarkers,
     * getInfoView and the routes button all read it.
     */
    private var list: MutableList<VehiculoResponseData> = mutableListOf()

    private var mClusterManagerStopped: ClusterManager<CustomClusterItem>? = null
    private var mClusterManagerMoving: ClusterManager<CustomClusterItem>? = null

    /**
     * Selected vehicle ID. onClusterItemClick sets it and the map click listener clears it. The
     * info window adapter and the routes intent read it.
     */
    private var mIdVehiculo: String? = null

    private var mMoveCamera = true

    private var mVehiculo: VehiculoResponseData? = null

    /**
     * Vehicle IDs converted to strings from the integer list extra. They are sent unchanged on
     * every vehicle request.
     */
    private val mUnidades = arrayListOf<String>()
    private var mFechaInicio = ""
    private var mFechaFin = ""
    /**
     * Toggled by ivChange and passed into every CustomClusterItem built by setupMarkers.
     */
    private var mShowPlate = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invitados_map)
        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)


        viewModelInvitados = ViewModelProviders.of(this).get(InvitadosMapViewModel::class.java)


        // The loading dialog is dismissed on every emission, including null. Only a non-null
        // response replaces the list, so a null keeps the previous vehicles on screen.
        viewModelInvitados.unitsLiveData.observe(this, Observer<VehiculoResponse?> {
            LoadingDialogManager.mSharedInstance.dismissLoadingDialog();
            if (it != null) {
                list.clear()
                list.addAll(it.result)
                setupMarkers()
            }
        });


        viewModelInvitados.validarFechaLiveData.observe(this, Observer<BooleanResponse?> {
            LoadingDialogManager.mSharedInstance.dismissLoadingDialog();
            if (it != null) {

                // A false result shows a toast and closes the screen. A null response leaves the
                // screen open.
                if (!it.result){
                    Toast.makeText(this, "Acceso Denegado, QR Fuera de Periodo", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        });

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        findViewById<RelativeLayout>(R.id.rlRoutes).setOnClickListener{

            val moshi = Moshi.Builder().build()
            val jsonAdapter = moshi.adapter(VehiculoResponseData::class.java)

            // This local list shadows the field, and this.list refers to the vehicle field. Every
            // vehicle, not only the selected one, is serialized to one JSON string per vehicle and
            // sent as an ArrayList<String> extra.
            val list = arrayListOf<String>()
            this.list.forEach{
                list.add(jsonAdapter.toJson(it))
            }
            val intent = Intent(this, InvitadosHistoricActivity::class.java)
            intent.putExtra("idVehiculo", mIdVehiculo)
            intent.putExtra("unidades", list)
            intent.putExtra("fechaInicio", mFechaInicio)
            intent.putExtra("fechaFin", mFechaFin)
            startActivity(intent)

        }

        findViewById<AppCompatImageView>(R.id.ivTraffic).setOnClickListener {
            // Flips the traffic layer. While mMap is null, the safe-call assignment is skipped
            // entirely.
            mMap?.isTrafficEnabled = mMap?.isTrafficEnabled == false
        }

        findViewById<AppCompatImageView>(R.id.ivMapType).setOnClickListener {
            mMap?.let { map ->
                if (map.mapType == GoogleMap.MAP_TYPE_NORMAL) {
                    map.mapType = GoogleMap.MAP_TYPE_HYBRID
                    // The icon is swapped together with the map type, so the two stay paired on
                    // every tap.
                    findViewById<AppCompatImageView>(R.id.ivMapType).setImageResource(R.drawable.img_mapa_mapa)
                } else {
                    map.mapType = GoogleMap.MAP_TYPE_NORMAL
                    findViewById<AppCompatImageView>(R.id.ivMapType).setImageResource(R.drawable.img_mapa_satelital)
                }
            }
        }


        findViewById<AppCompatImageView>(R.id.ivChange).setOnClickListener {
            mShowPlate = !mShowPlate
            // Redraws with the current list so the new mShowPlate reaches every item.
            setupMarkers()
        }


        mainHandler = Handler(Looper.getMainLooper())

        if (intent == null || intent.extras == null){
            finish()
        }else{

            // The !! operators mean that a missing unidades, fechaInicio or fechaFin extra throws
            // here.
            intent.extras!!.getIntegerArrayList("unidades")!!.forEach {
                mUnidades.add(it.toString())
            }

            mFechaInicio = intent.extras!!.getString("fechaInicio")!!
            mFechaFin = intent.extras!!.getString("fechaFin")!!
            // The end date is displayed exactly as received, without reformatting.
            findViewById<AppCompatTextView>(R.id.tvFecha).text = "Tu acceso vence el $mFechaFin"
        }
    }

    override fun onPause() {
        super.onPause()
        mainHandler.removeCallbacks(updateDataTask)
    }

    override fun onResume() {
        super.onResume()
        mainHandler.post(updateDataTask)
    }
    fun updateData(){
        // Periodic refreshes leave the camera where the user put it: setupMarkers fits the bounds
        // once, on the first markers drawn, and then clears mMoveCamera.
        val request = VehiculoInvitadoListaRequest()
        request.IdsVehiculo = mUnidades
        // The same vehicle request as in setUpMap, repeated on every timer tick. The observer
        // redraws the markers whenever a response arrives.
        viewModelInvitados.postVehiculoInvitadoLista(request)


        val requestFecha = UsuarioValidarFechaRequest()
        // Expects at least 16 characters with the year at 0-3, month at 5-6, day at 8-9, hour at
        // 11-12 and minute at 14-15; the separator characters are ignored. For example,
        // "YYYY-MM-DDTHH:mm" becomes "DD/MM/YYYY HH:mm:00".
        val yearInicio = mFechaInicio.substring(0,4)
        val monthInicio = mFechaInicio.substring(5,7)
        val dayInicio = mFechaInicio.substring(8,10)

        val timeInicio = mFechaInicio.substring(11,13)
        val minutesInicio = mFechaInicio.substring(14,16)

        val yearFin = mFechaFin.substring(0,4)
        val monthFin = mFechaFin.substring(5,7)
        val dayFin = mFechaFin.substring(8,10)

        val timeFin = mFechaFin.substring(11,13)
        val minutesFin = mFechaFin.substring(14,16)

        requestFecha.fechaInicio = dayInicio+"/"+monthInicio+"/"+yearInicio+" "+timeInicio+":"+minutesInicio+":00"
        requestFecha.fechaFin = dayFin+"/"+monthFin+"/"+yearFin+" "+timeFin+":"+minutesFin+":00"

        viewModelInvitados.postValidarFecha(requestFecha)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // The request code matches the one used in setUpMap. A denial does nothing, so vehicles are
        // never loaded.
        if (requestCode == CustomPreferences.LOCATION_PERMISSION_REQUEST_CODE){
            // An empty grantResults array, which is possible when the request is cancelled, is
            // treated as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                setUpMap()
            }
        }else{
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
    private fun setUpMap(){
        // When permission is missing, setUpMap requests it and returns. onRequestPermissionsResult
        // calls setUpMap again once permission is granted.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), CustomPreferences.LOCATION_PERMISSION_REQUEST_CODE)
            return
        }
        mMap?.isMyLocationEnabled = true
        // Centers on the device at zoom 12 and draws the markers. setupMarkers is also called from
        // the units observer, so whichever of the location and the vehicle list arrives second
        // produces the first drawing.
        fusedLocationClient.lastLocation.addOnSuccessListener { location ->
            if (location != null){
                lastLocation = location
                val latLng = LatLng(location.latitude, location.longitude)
                if (mMap != null) mMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12f))
                setupMarkers()
            }
        }

        // Dismissed by whichever observer emits first.
        LoadingDialogManager.mSharedInstance.showLoadingDialog(supportFragmentManager)

        val request = VehiculoInvitadoListaRequest()
        request.IdsVehiculo = mUnidades
        viewModelInvitados.postVehiculoInvitadoLista(request)
    }
    private fun setupMarkers(){
        // A non-null mMap also means onMapReady has created both cluster managers, because both
        // are assigned in that same main-thread call. The !! operators below rely on this.
        if (mMap == null || lastLocation == null) return

        mClusterManagerMoving!!.clearItems()
        mClusterManagerStopped!!.clearItems()

        //seteamos en un radio de 10kms
        val radio10 = mutableListOf<VehiculoResponseData>()
        val radio20 = mutableListOf<VehiculoResponseData>()
        var center = Location("center")
        center.latitude = lastLocation!!.latitude
        center.longitude = lastLocation!!.longitude

        var flag = true
        var counter = 1
        // Widening search: the loop tries 10 km, then 20 km, then 1,000,000 km. The third pass
        // also ends the loop, and any pass ends it once at least one vehicle lies inside that
        // radius. Afterwards, radio10 holds the vehicles inside the final radius and radio20 holds
        // all the others. For example, if the nearest vehicle is 15 km away, pass 1 finds nothing
        // within 10 km, and pass 2 puts it (and anything else under 20 km) in radio10 and stops.
        while (flag){

            radio10.clear()
            radio20.clear()

            val radio = when(counter){
                1 -> 10
                2 -> 20
                else ->{
                    flag = false
                    1000000
                }

            }
            list.forEach { vehiculo ->
                val dest = Location("truck")
                dest.latitude = vehiculo.latitud
                dest.longitude = vehiculo.longitud
                // distanceTo returns metres, hence radio * 1000.
                if (center.distanceTo(dest) < radio * 1000){
                    radio10.add(vehiculo)
                    flag = false
                }else{
                    radio20.add(vehiculo)
                }
            }
            counter++
        }



        if (radio10.size != 0)
        {
            val builder = LatLngBounds.Builder()
            //ponemos primero lso vehiculos mas cercanos
            radio10.forEach { vehiculo ->
                if (vehiculo.latitud != 0.0 && vehiculo.longitud != 0.0){
                    // Only the first space-separated token of velocidad decides the state: "0
                    // km/h" is stopped and "35 km/h" is moving. A null speed gives "", which is
                    // not "0", so it counts as moving.
                    val velocidad = vehiculo.velocidad?.split(" ")?.get(0) ?: ""
                    val moving = !velocidad.equals("0", true)
                    val latLng = LatLng(vehiculo.latitud, vehiculo.longitud)
                    builder.include(latLng)
                    val item =
                        CustomClusterItem(
                            latLng,
                            vehiculo,
                            mShowPlate
                        )

                    if (moving) {
                        mClusterManagerMoving!!.addItem(item)
                    } else {
                        mClusterManagerStopped!!.addItem(item)
                    }
                }
            }

            // Only when mMoveCamera is true, that is once; padding is 80 px around the bounds.
            if (mMoveCamera) {
                val cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 80)
                if (mMap != null) {
                    mMap!!.animateCamera(cu)
                }
                mMoveCamera = false
            }
        }
        // Far vehicles are drawn as well, but they never contribute to the camera bounds.
        if (radio20.size != 0)
        {
            radio20.forEach { vehiculo ->
            val velocidad = vehiculo.velocidad?.split(" ")?.get(0) ?: ""
            val moving = !velocidad.equals("0", true)
            val latLng = LatLng(vehiculo.latitud, vehiculo.longitud)
                val item =
                    CustomClusterItem(
                        latLng,
                        vehiculo,
                        mShowPlate
                    )

                if (moving) {
                    mClusterManagerMoving!!.addItem(item)
                } else {
                    mClusterManagerStopped!!.addItem(item)
                }
            }
        }
        // Items were only added or removed above. cluster() re-renders both managers so the map
        // shows the new set.
        mClusterManagerMoving!!.cluster()
        mClusterManagerStopped!!.cluster()


    }

    private fun getInfoView(idVehiculo: String): View?{
        var vehiculo: VehiculoResponseData? = null
        for (v in list) {
            // Matches IDs case-insensitively and takes the first match. It returns null when the
            // selected vehicle is no longer in the latest list.
            if (v.idVehiculo.equals(idVehiculo, true)){
                vehiculo = v
                break
            }
        }

        if (vehiculo == null) {
            return null
        }

        // Inflated with no parent because the map renders the view itself as the info window.
        val infoView =  layoutInflater.inflate(R.layout.info_window, null)

        //tvPlaca
        val tvPlaca = infoView.findViewById<TextView>(R.id.tvPlaca)
        val tvConductor = infoView.findViewById<TextView>(R.id.tvConductor)
        val tvFecha = infoView.findViewById<TextView>(R.id.tvFecha)
        val tvUbicacion = infoView.findViewById<TextView>(R.id.tvUbicacion)
        val tvVelocidad = infoView.findViewById<TextView>(R.id.tvVelocidad)
        val tvEvento = infoView.findViewById<TextView>(R.id.tvEvento)
        val tvMotor = infoView.findViewById<TextView>(R.id.tvMotor)
        tvPlaca.text = vehiculo.placa
        tvConductor.text = vehiculo.conductor
        tvFecha.text = CustomDateFormatter.formatDate(vehiculo.fecha)
        tvUbicacion.text = vehiculo.ubicacion
        tvVelocidad.text = vehiculo.velocidad
        tvEvento.text = vehiculo.evento
        // Only the second space-separated token of motor is shown, or the whole of a single word.
        // "Motor Encendido" shows "Encendido".
        tvMotor.text = vehiculo.motor?.split(" ")?.let { it.getOrNull(1) ?: it[0] }?.trim()
        return infoView
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        mMap!!.uiSettings.isMapToolbarEnabled = false
        mMap!!.uiSettings.isRotateGesturesEnabled = false

        // Tapping empty map clears the selection in both renderers and hides the routes panel.
        mMap!!.setOnMapClickListener {
            findViewById<RelativeLayout>(R.id.rlRoutes).visibility = View.GONE
            mVehiculo = null
            mIdVehiculo = null
            (mClusterManagerStopped?.renderer as CustomClusterRenderer).setMIdVehiculoSelected(
                mIdVehiculo
            )
            (mClusterManagerMoving?.renderer as CustomClusterRenderer).setMIdVehiculoSelected(
                mIdVehiculo
            )
        }

        // A single MarkerManager lets both cluster managers keep their own marker collections on
        // the same map.
        val markerManager = MarkerManager(mMap!!)

        mClusterManagerMoving = ClusterManager<CustomClusterItem>(this, mMap!!, markerManager)

        mClusterManagerMoving!!.setRenderer(
            CustomClusterRenderer(
                this,
                mMap!!,
                mClusterManagerMoving!!,
                R.color.tracklogBlue
            )
        )


        mClusterManagerStopped= ClusterManager<CustomClusterItem>(this, mMap!!, markerManager)
        mClusterManagerStopped!!.setRenderer(
            CustomClusterRenderer(
                this,
                mMap!!,
                mClusterManagerStopped!!,
                R.color.truck_orange
            )
        )


        // The map accepts only one camera idle listener, so this one forwards to both managers.
        // The zoom flag is set before onCameraIdle re-clusters, so clustering is allowed below
        // zoom 19 and turned off at 19 and above.
        mMap!!.setOnCameraIdleListener {
            (mClusterManagerMoving!!.renderer as CustomClusterRenderer).setShouldClusterZoom(mMap!!.cameraPosition.zoom < 19f)
            (mClusterManagerStopped!!.renderer as CustomClusterRenderer).setShouldClusterZoom(mMap!!.cameraPosition.zoom < 19f)
            mClusterManagerStopped!!.onCameraIdle()
            mClusterManagerMoving!!.onCameraIdle()
        }

        // Returning true consumes cluster taps, so tapping a cluster has no effect.
        mClusterManagerMoving!!.setOnClusterClickListener {

            return@setOnClusterClickListener true
        }

        mClusterManagerMoving!!.setOnClusterItemClickListener(this)
        mClusterManagerStopped!!.setOnClusterClickListener {
            return@setOnClusterClickListener true
        }
        mClusterManagerStopped!!.setOnClusterItemClickListener(this)
        // getInfoWindow supplies the whole window. When it returns null, the map asks
        // getInfoContents, which also returns null, so the map's default window is used.
        val adapterInfo = object: GoogleMap.InfoWindowAdapter{
            override fun getInfoWindow(marker: Marker?): View? {
                if (mIdVehiculo != null) {
                    return getInfoView(mIdVehiculo!!)
                }
                return null
            }

            override fun getInfoContents(marker: Marker?): View? {
                return null
            }
        }
        // Set on each manager's marker collection so that this adapter serves the markers of both
        // managers.
        mClusterManagerMoving!!.markerCollection.setInfoWindowAdapter(adapterInfo)
        mClusterManagerStopped!!.markerCollection.setInfoWindowAdapter(adapterInfo)
        // Called last so both cluster managers exist before setUpMap can lead to setupMarkers.
        setUpMap()
    }

    /**
     * The selection is stored before returning. Returning false lets the map's default marker
     * handling run, which opens the info window that the adapter builds from mIdVehiculo.
     */
    override fun onClusterItemClick(item: CustomClusterItem?): Boolean {
        findViewById<RelativeLayout>(R.id.rlRoutes).visibility = View.VISIBLE
        mVehiculo = item!!.mVehiculo
        mIdVehiculo = item.mVehiculo.idVehiculo
        (mClusterManagerStopped?.renderer as CustomClusterRenderer).setMIdVehiculoSelected(
            mIdVehiculo
        )
        (mClusterManagerMoving?.renderer as CustomClusterRenderer).setMIdVehiculoSelected(
            mIdVehiculo
        )
        return false
    }
}
