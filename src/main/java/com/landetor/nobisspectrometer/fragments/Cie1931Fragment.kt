/*
 * Puts a CIE1931 diagram view in a fragment and forwards each public call to that view, which
 * onCreateView finds in the inflated layout. onAttach requires the host to implement
 * OnFragmentInteractionListener. onViewCreated sets a 16 dp text size and then notifies the host,
 * so after that callback drawData, drawDescription, getxy and diagramTextSize can be used.
 * drawData also saves an XYZ caption, and later drawDescription calls keep it above their own
 * text.
 */
package com.landetor.nobisspectrometer.fragments

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.landetor.nobiscolorimetry.ciediagrams.CIE1931
import com.landetor.nobisspectrometer.R

/**
 * This fragment holds a CIE 1931 color space diagram. After instantiating the diagram by calling onCreateView,
 * it is ready to use. drawData function can be called, as well as drawDescription. getxy(), getDiagramTextSize(),
 * and setDiagramTextSize() are also available.
 */
class Cie1931Fragment : Fragment() {
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Holds the caption from the latest drawData. While it is still empty, drawDescription output
     * starts with a bare newline before the given text.
     */
    private var _dataDescription: String = ""
    /**
     * Assigned only in onCreateView; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var cie1931: CIE1931

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_cie1931, container, false).also {
            cie1931 = it.findViewById(R.id.cie1931)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val size = 16f // Set this size in dp, not px
        // Converts dp to pixels with the screen density. For example, 16 dp at density 2.0 gives
        // 32 px.
        val px = size * resources.displayMetrics.density
        // px is now equal to the correct number of pixels size at your current resolution
        cie1931.textSize = px
        listener?.onCie1931FragmentCreated()
    }

    interface OnFragmentInteractionListener {
        fun onCie1931FragmentCreated()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(
                "$context must implement OnFragmentInteractionListener"
            )
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    fun drawDescription(description: String) {
        // Puts the new text under the saved XYZ lines, so it adds to the latest reading's caption
        // rather than replacing it.
        cie1931.drawDescription("$_dataDescription\n$description", true)
    }

    fun drawData(x: Float, y: Float, z: Float) {
        // %.0f rounds each value to a whole number and puts each on its own line. For example, an
        // X of 95.047 shows as X: 95.
        _dataDescription = String.format("X: %.0f\nY: %.0f\nZ: %.0f", x, y, z)
        cie1931.drawDescription(_dataDescription, true)
        cie1931.drawData(x, y, z)
    }

    fun getxy(): FloatArray {
        return cie1931.getxy()
    }

    var diagramTextSize: Float
        get() = cie1931.textSize
        set(textSize) {
            cie1931.textSize = textSize
        }
}
