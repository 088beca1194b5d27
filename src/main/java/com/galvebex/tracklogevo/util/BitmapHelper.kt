/*
 * Renders map marker bitmaps in two ways: inflating a layout that pairs an icon with a name label
 * and drawing it into an ARGB_8888 bitmap, or decoding a drawable directly. When rotation is
 * requested, both marker builders swap the given resource for a prebuilt drawable picked from a
 * 16-point compass string by getRotatedBitmap, so the resource argument is then ignored.
 * rotateBitmap instead turns and enlarges a resource by a numeric angle. All functions are
 * stateless companion members and decode resources anew on each call.
 */
package com.galvebex.tracklogevo.util

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.galvebex.tracklogevo.R

class BitmapHelper {
    companion object {

        fun createCustomMarker(
            context: Context,
            resource: Int,
            name: String?,
            orientation: String,
            shouldRotate: Boolean
        ): Bitmap {

            // Inflated with a null parent, so the view has no layout params until they are set
            // below.
            val marker = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.custom_marker_layout,null)

            val markerImage= marker.findViewById<AppCompatImageView>(R.id.ivMarker)
            val markerText= marker.findViewById(R.id.txtMarker) as AppCompatTextView

            if (shouldRotate){
                val bitmapOrientation = getRotatedBitmap(context, orientation)
                // An unrecognised orientation keeps whatever image the layout declares, and the
                // given resource is not used either.
                if (bitmapOrientation != null) {
                    markerImage.setImageBitmap(bitmapOrientation)
                }
            }else {
                markerImage.setImageResource(resource)
            }
            markerText.text = name

            // The context must be an Activity, or the cast below throws ClassCastException; only
            // the screen size is read from it.
            val displayMetrics = DisplayMetrics()
            (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
            marker.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Plain pixel counts carry no mode bits, so they act as UNSPECIFIED measure specs and
            // the view is measured at its wrapped content size, which then sizes the bitmap.
            marker.measure(displayMetrics.widthPixels, displayMetrics.heightPixels)
            marker.layout(0,0,displayMetrics.widthPixels, displayMetrics.heightPixels)
            marker.buildDrawingCache()
            val bitmap = Bitmap.createBitmap(
                marker.measuredWidth,
                marker.measuredHeight,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            marker.draw(canvas)

            return bitmap
        }

        /**
         * Same icon choice as createCustomMarker but without the label layout, returning the
         * decoded bitmap itself; null when rotation is asked for an unrecognised orientation.
         */
        fun createCustomMarkerWithoutPlaque(
            context: Context,
            resource: Int,
            orientation: String,
            shouldRotate: Boolean
        ): Bitmap? {
            if (shouldRotate) {
                return getRotatedBitmap(context, orientation)
            } else {
                return BitmapFactory.decodeResource(context.resources, resource);
            }
        }

        /**
         * Picks, rather than rotates, one of sixteen prebuilt drawables by exact, case-sensitive
         * match on the compass string; "NE" selects R.drawable.ne, while "ne" matches nothing.
         */
        private fun getRotatedBitmap(context: Context, orientation: String) : Bitmap? {
            var image = 0

            if (orientation == "N") image = R.drawable.n
            if (orientation == "NNE") image = R.drawable.nne
            if (orientation == "NE") image = R.drawable.ne
            if (orientation == "ENE") image = R.drawable.ene
            if (orientation == "E") image = R.drawable.e
            if (orientation == "ESE") image = R.drawable.ese
            if (orientation == "SE") image = R.drawable.se
            if (orientation == "SSE") image = R.drawable.sse
            if (orientation == "S") image = R.drawable.s
            if (orientation == "SSW") image = R.drawable.sso
            if (orientation == "SW") image = R.drawable.so
            if (orientation == "WSW") image = R.drawable.oso
            if (orientation == "W") image = R.drawable.o
            if (orientation == "WNW") image = R.drawable.ono
            if (orientation == "NW") image = R.drawable.no
            if (orientation == "NNW") image = R.drawable.nno

            // Zero serves as the no-match marker because Android resource ids are never zero, so
            // null is returned instead of decoding.
            if (image == 0) {
                return null
            }
            return BitmapFactory.decodeResource(context.resources, image);
        }

        fun rotateBitmap(context: Context, resource: Int, degrees: Float): Bitmap {

            val bitmapOrg = BitmapFactory.decodeResource(context.resources, resource)
            val w = bitmapOrg.width
            val h = bitmapOrg.height

            val matrix = Matrix()
            // Rotation comes first and the doubling after it, both about the origin; createBitmap
            // then shifts the result so the rotated, scaled bounds start at zero.
            matrix.postRotate(degrees)
            matrix.postScale(2.0f, 2.0f)

            // With filtering on, a 20x30 source rotated 90 degrees becomes a 60x40 bitmap here.
            val resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, w, h, matrix, true)
            val bitmapMarker = resizedBitmap.copy(resizedBitmap.config, true)
            val canvas = Canvas(bitmapMarker)
            canvas.drawBitmap(resizedBitmap, matrix, null)

            // Output is twice the rotated, doubled bitmap, so it keeps the rotated bounds' shape:
            // a 20x30 source gives 80x120 unturned and 120x80 turned 90 degrees.
            return Bitmap.createScaledBitmap(resizedBitmap, resizedBitmap.width*2, resizedBitmap.height*2, false)
        }

        /**
         * Maps the same sixteen compass strings to angles counterclockwise from east in
         * 22.5-degree steps, so "N" gives 90 and "SE" 315; any other string falls back to 0, the
         * same as "E".
         */
        private fun toDegrees(orientation: String): Float {
            return when(orientation){
                "N" -> {
                    90F
                }
                "NNE"->{
                    67.5f
                }
                "NE"->{
                    45f
                }
                "ENE"->{
                    22.5f
                }
                "E"->{
                    0f
                }
                "ESE"->{
                    337.5f
                }
                "SE"->{
                    315f
                }
                "SSE"->{
                    292.5f
                }
                "S"->{
                    270f
                }
                "SSW"->{
                    247.5f
                }
                "SW"->{
                    225f
                }
                "WSW"->{
                    202.5f
                }
                "W"->{
                    180f
                }
                "WNW"->{
                    157.5f
                }
                "NW"->{
                    135f
                }
                "NNW"->{
                   112.5f
                }
                else -> {
                    0F
                }
            }
        }
    }
}
