/*
 * Pairs a vehicle with its map position for clustering and carries a flag choosing plate or alias
 * as the marker label; title and snippet stay empty.
 */
package com.galvebex.tracklogevo.ui.fragment.map.util

import com.galvebex.tracklogevo.network.response.vehiculo.VehiculoResponseData
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

class CustomClusterItem(
    val mPosition: LatLng,
    val mVehiculo: VehiculoResponseData,
    val mShowPlate: Boolean
) : ClusterItem {

    override fun getPosition() = mPosition

    override fun getTitle() = ""

    override fun getSnippet() = ""
}
