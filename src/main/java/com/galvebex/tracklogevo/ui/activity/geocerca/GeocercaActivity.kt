/*
 * Lets the user create or edit a circular geofence on a Google map, then save its centre, radius,
 * name and group through GeocercaViewModel. A JSON string under the "data" extra switches the
 * screen to edit mode. It is parsed into mGeocerca, which prefills the text fields and the radius
 * before the map is ready, so onMapReady can draw the saved marker and circle and pick a zoom from
 * that radius. Map taps, marker drags and the seek bar all end in updateCircle, which keeps the
 * circle and its labels in step with the marker. Saving shows a loading dialog that the liveData
 * observer dismisses; a non-null response closes the screen.
 */
package com.galvebex.tracklogevo.ui.activity.geocerca

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.view.MenuItem
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.network.request.geocerca.GeocercaAgregarRequest
import com.galvebex.tracklogevo.network.response.StringResponse
import com.galvebex.tracklogevo.network.response.geocerca.GeocercaResponseData
import com.galvebex.tracklogevo.ui.dialog_fragment.loading.LoadingDialogManager
import com.galvebex.tracklogevo.util.CustomPreferences
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.squareup.moshi.Moshi

class GeocercaActivity : AppCompatActivity(), OnMapReadyCallback {

    /**
     * Assigned only in onMapReady; the map buttons check it for null so taps before the map loads
     * do nothing.
     */
    private var mMap: GoogleMap? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var viewModel: GeocercaViewModel
    /**
     * Marker and circle are always created and removed together, so a non-null mCircle implies a
     * non-null mMarker, which updateCircle relies on.
     */
    private var mMarker: Marker? = null
    private var mCircle: Circle? = null
    /**
     * Radius in metres, as CircleOptions.radius expects; starts at 100, is replaced by the saved
     * radius in edit mode and changes in steps of 10 from the seek bar.
     */
    private var mRadio: Int = 100
    /**
     * Non-null means edit mode: saving calls postGeocercaEditar with its id, and setUpMap leaves
     * the camera on the saved point instead of the device location.
     */
    private var mGeocerca: GeocercaResponseData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_geocerca)

        // Set a Toolbar to replace the ActionBar.
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        title = ""
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true);
        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        findViewById<RelativeLayout>(R.id.rlSave).setOnClickListener {
            // The dialog stays up until the liveData observer receives a response.
            LoadingDialogManager.mSharedInstance.showLoadingDialog(supportFragmentManager)
            val data = GeocercaAgregarRequest()
            // The saved point is the marker, tapped or dragged, where the circle is drawn; before
            // any tap it is the centre of the visible map region.
            val centro = mMarker?.position ?: mMap!!.projection.visibleRegion.latLngBounds.center!!
            data.latitud = centro.latitude
            data.longitud = centro.longitude
            data.nombre = findViewById<AppCompatEditText>(R.id.etNombre).text.toString()
            data.grupo = findViewById<AppCompatEditText>(R.id.etGrupo).text.toString()
            data.radio = mRadio

            if (mGeocerca == null) {
                // agregar
                viewModel.postGeocercaAgregar(data)
            } else {
                // editar
                viewModel.postGeocercaEditar(mGeocerca!!.id, data)
            }
        }

        findViewById<AppCompatTextView>(R.id.tvCoordinates).setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("", findViewById<AppCompatTextView>(R.id.tvCoordinates).text)
            clipboard.setPrimaryClip(clip)

            Toast.makeText(this, "Texto copiado", Toast.LENGTH_SHORT).show()
        }

        findViewById<SeekBar>(R.id.sbRadio).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Integer division truncates to a multiple of 10: progress 237 gives 230, and 9
                // gives 0.
                mRadio = progress / 10 * 10
                // Has no visible effect until a circle has been placed.
                updateCircle()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }

        })

        findViewById<AppCompatImageView>(R.id.ivTraffic).setOnClickListener {
            if (mMap != null) {
                // Toggles the traffic layer on each tap.
                mMap!!.isTrafficEnabled = !mMap!!.isTrafficEnabled
            }
        }

        findViewById<AppCompatImageView>(R.id.ivMapType).setOnClickListener {
            if (mMap != null) {
                // Only two states alternate: normal switches to hybrid, and any other type
                // switches back to normal, with the button image swapped to match.
                if (mMap!!.mapType == GoogleMap.MAP_TYPE_NORMAL) {
                    mMap!!.mapType = GoogleMap.MAP_TYPE_HYBRID
                    findViewById<AppCompatImageView>(R.id.ivMapType).setImageResource(R.drawable.img_mapa_mapa)
                } else {
                    mMap!!.mapType = GoogleMap.MAP_TYPE_NORMAL
                    findViewById<AppCompatImageView>(R.id.ivMapType).setImageResource(R.drawable.img_mapa_satelital)
                }
            }
        }

        // ViewModelProviders keeps the same view model across configuration changes, so a response
        // to a request sent before a rotation can still arrive here.
        viewModel = ViewModelProviders.of(this).get(GeocercaViewModel::class.java)

        viewModel.liveData.observe(this, Observer<StringResponse> {
            // The dialog is dismissed on every emission, but only a non-null response shows its
            // result text and closes the screen.
            LoadingDialogManager.mSharedInstance.dismissLoadingDialog()
            if (it != null) {
                Toast.makeText(this, it.result, Toast.LENGTH_SHORT).show()

                finish()
            }
        })

        // setUpMap reads this client, so it is assigned here during creation.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Any extras bundle is taken as edit mode and must carry a JSON string under "data" that
        // Moshi can turn into GeocercaResponseData.
        if (intent != null && intent.extras != null) {
            val jsonAdapter = Moshi.Builder().build().adapter(GeocercaResponseData::class.java)

            mGeocerca = jsonAdapter.fromJson(intent.extras!!.getString("data")!!)
            findViewById<AppCompatEditText>(R.id.etNombre).setText(mGeocerca!!.nombre)
            findViewById<AppCompatEditText>(R.id.etGrupo).setText(mGeocerca!!.grupo)
            // Set before the map is ready, so onMapReady draws the circle and chooses the zoom
            // with the saved radius.
            mRadio = mGeocerca!!.radio
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow closes the screen without saving.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>, grantResults: IntArray) {
        // The code must match the request code passed in setUpMap.
        when (requestCode) {
            // location permission request issued by setUpMap()
            CustomPreferences.LOCATION_PERMISSION_REQUEST_CODE -> {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Retries the setup once the permission is granted; a denial leaves the map
                    // without the my-location layer.
                    setUpMap()
                }
                return
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun setUpMap() {
        // Without the permission this returns early. The request uses the location code, and a grant calls
        // setUpMap again from onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), CustomPreferences.LOCATION_PERMISSION_REQUEST_CODE)
            return
        }

        if (mMap != null) {
            // Safe to enable only here, after the permission check above has passed.
            mMap!!.isMyLocationEnabled = true
        }

        fusedLocationClient.lastLocation.addOnSuccessListener { location : Location? ->
            // Got last known location. In some rare situations this can be null.
            if (location != null) {
                // Kept in lastLocation.
                lastLocation = location

                // In add mode this camera move may land after the one made in onMapReady and
                // replace it with the device position at zoom 15.
                if (mGeocerca == null) {
                    val currentLatLng = LatLng(location.latitude, location.longitude)
                    mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 15f))
                }
            }
        }
    }

    private fun updateCircle() {
        if (mCircle != null) {
            // The circle is re-centred on the marker, so a dragged marker carries the circle with
            // it.
            mCircle!!.center = mMarker!!.position
            mCircle!!.radius = mRadio * 1.0
            findViewById<AppCompatTextView>(R.id.tvRadio).text = mRadio.toString()
            // Six decimals, e.g. 19.4326081, -99.1332 shows as "19.432608, -99.133200";
            // String.format uses the default locale, so the decimal separator follows it.
            findViewById<AppCompatTextView>(R.id.tvCoordinates).text = String.format("%.6f, %.6f", mCircle!!.center!!.latitude, mCircle!!.center!!.longitude)
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        if (mMap != null) {
            // Rotation gestures are turned off, so the map cannot be rotated by gesture.
            mMap!!.uiSettings?.isRotateGesturesEnabled = false
        }

        if (mMap != null) {
            mMap!!.setOnMapClickListener(object : GoogleMap.OnMapClickListener {
                override fun onMapClick(latLng: LatLng) {
                    // Each tap replaces the previous marker and circle, so at most one geofence is
                    // shown.
                    if (mMarker != null) {
                        mMarker!!.remove()
                    }

                    if (mCircle != null) {
                        mCircle!!.remove()
                    }

                    val markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.img_marker_geocerca)

                    // A marker placed by a tap is not built with draggable(true), unlike the
                    // marker loaded in edit mode, so only the loaded one receives drag events.
                    mMarker = if (mMap != null) {mMap!!.addMarker(MarkerOptions().icon(markerIcon).position(latLng)) } else {null}

                    val circleOptions = CircleOptions()
                        .center(latLng)
                        .radius(mRadio * 1.0)
                        .strokeWidth(2f)
                        .strokeColor(ContextCompat.getColor(this@GeocercaActivity, R.color.tracklogBlue))
                        .fillColor(ContextCompat.getColor(this@GeocercaActivity, R.color.truck_green_circle))

                    mCircle = if (mMap != null) {mMap!!.addCircle(circleOptions)} else {null}

                    // Fills the radius and coordinate labels for the new point.
                    updateCircle()
                }
            })
        }

        if (mMap != null) {
            mMap!!.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener{
                // Re-centres the camera on the dropped marker at the current zoom, then moves the
                // circle; the circle stays put while the drag is in progress.
                override fun onMarkerDragEnd(marker: Marker) {
                    if (mMap != null) {
                        mMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.position, mMap?.cameraPosition!!.zoom))
                    }

                    updateCircle()
                }

                override fun onMarkerDragStart(marker: Marker) {

                }

                override fun onMarkerDrag(marker: Marker?) {
                    val latitude = marker!!.position.latitude.toString()
                    val longitude = marker.position.longitude.toString()
                }

            })
        }

        // In add mode this is the centre of the visible region, and no marker exists until a tap;
        // in edit mode it is the saved point, where the marker and circle are drawn.
        var centerLatLng: LatLng? = null

        if (mGeocerca == null) {
            centerLatLng = LatLng(mMap?.projection?.visibleRegion?.latLngBounds!!.center!!.latitude,
                mMap?.projection?.visibleRegion?.latLngBounds!!.center!!.longitude)
        } else {
            val latitud = mGeocerca!!.latitud
            val longitud = mGeocerca!!.longitud
            centerLatLng = LatLng(latitud, longitud)
            val markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.img_marker_geocerca)
            mMarker = if (mMap != null) { mMap!!.addMarker(MarkerOptions().icon(markerIcon).position(centerLatLng).draggable(true)) } else { null }
            val circleOptions = CircleOptions()
                .center(centerLatLng)
                .radius(mRadio * 1.0)
                .strokeWidth(2f)
                .strokeColor(ContextCompat.getColor(this@GeocercaActivity, R.color.tracklogBlue))
                .fillColor(ContextCompat.getColor(this@GeocercaActivity, R.color.truck_green_circle))

            mCircle = if (mMap != null) {mMap!!.addCircle(circleOptions)} else {null}

            updateCircle()
        }

        // Runs after the geofence is drawn; without the permission it only issues the request and
        // returns.
        setUpMap()

        // Zoom depends on the radius: below 100 gives 16, from 100 to 499 gives 15, and 500 or
        // more keeps 14. For example, the default radius of 100 gives 15.
        var zoom = 14f

        if (mRadio < 100) {
            zoom = 16f
        } else if (mRadio < 500) {
            zoom = 15f
        }

        if (mMap != null) {
            // Centres on centerLatLng; in add mode, the device-location move from setUpMap may
            // arrive later and replace this one.
            mMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(centerLatLng, zoom))
        }
    }

    /**
     * Assigned only in setUpMap's success listener when a location is returned; reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var lastLocation: Location
}
