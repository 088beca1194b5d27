/*
 * Renders clustered vehicle markers for a map ClusterManager. Each single marker gets a custom
 * bitmap from BitmapHelper: an orange truck without rotation when the speed's first token is "0",
 * otherwise the standard truck with rotation. It is labelled with the plate or the alias,
 * depending on the item's flag. The selected vehicle id set through its setter decides which
 * marker opens its info window after rendering. The zoom flag can switch grouping off entirely.
 */
package com.galvebex.tracklogevo.ui.fragment.map.util

import android.content.Context

import androidx.core.content.ContextCompat

import com.galvebex.tracklogevo.R
import com.galvebex.tracklogevo.util.BitmapHelper
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer

class CustomClusterRenderer(
    var context: Context,
    var mMap: GoogleMap?,
    clusterManager: ClusterManager<CustomClusterItem>,
    var color: Int
) : DefaultClusterRenderer<CustomClusterItem>(context, mMap, clusterManager) {

    private var mIdVehiculoSelected: String? = null

    private var shouldClusterZoom = true

    fun setMIdVehiculoSelected(idVehiculo: String?) { mIdVehiculoSelected = idVehiculo }

    fun setShouldClusterZoom(shouldZoom: Boolean) { shouldClusterZoom = shouldZoom }

    override fun onBeforeClusterItemRendered(item: CustomClusterItem, markerOptions: MarkerOptions) {
        val mVehiculo = item.mVehiculo
        val velocidad = mVehiculo.velocidad
        // Speed is text, and only the part before the first space is checked. For example, "0
        // km/h" gives "0" and counts as stopped, while "45 km/h" gives "45". A null speed gives ""
        // and counts as moving.
        val velocidadNumber = velocidad?.split(" ")?.get(0) ?: ""
        val isVelocidadZero = velocidadNumber.equals("0", true)
        val imageRes = if (isVelocidadZero) R.drawable.img_truck_marker_orange else R.drawable.img_truck_marker
        val shouldRotate = !isVelocidadZero
        val txt = if (item.mShowPlate) mVehiculo.placa else mVehiculo.alias
        markerOptions.title(mVehiculo.placa).snippet(mVehiculo.ubicacion).icon(
            BitmapDescriptorFactory.fromBitmap(
                BitmapHelper.createCustomMarker(
                    context,
                    imageRes,
                    txt,
                    mVehiculo.orientacion ?: "",
                    shouldRotate
                )
            )
        )
        // Centers the icon on the vehicle's position instead of the default bottom-center anchor.
        markerOptions.anchor(0.5f, 0.5f)
    }

    override fun onClusterItemRendered(clusterItem: CustomClusterItem, marker: Marker) {
        super.onClusterItemRendered(clusterItem, marker)
        // Matches on idVehiculo, so the selection must be set before the item renders to open its
        // window.
        if (mIdVehiculoSelected == clusterItem.mVehiculo.idVehiculo) {
            marker.showInfoWindow()
        }
    }

    /**
     * Every cluster size gets the same color. The field holds a color resource id resolved through
     * the context.
     */
    override fun getColor(clusterSize: Int): Int {
        return ContextCompat.getColor(context, color)
    }

    override fun shouldRenderAsCluster(cluster: Cluster<CustomClusterItem>): Boolean {
        // A one-item cluster always draws as a plain marker. With shouldClusterZoom false, nothing
        // is grouped at all.
        return cluster.size > 1 && shouldClusterZoom
    }
}
