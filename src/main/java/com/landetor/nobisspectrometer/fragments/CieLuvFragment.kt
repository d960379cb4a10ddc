/*
 * Puts a CIE1976 diagram view in a fragment and passes drawData, drawDescription, getuv and
 * diagramTextSize straight to it, after onCreateView finds the view in the inflated layout.
 * onAttach requires the host to implement OnFragmentInteractionListener. onViewCreated converts a
 * 16 dp text size to pixels and applies it before calling back. After that callback the forwarding
 * methods work.
 */
package com.landetor.nobisspectrometer.fragments

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.landetor.nobiscolorimetry.ciediagrams.CIE1976
import com.landetor.nobisspectrometer.R

/**
 * This fragment holds a CIE 1976 color space diagram. After instantiating the diagram by calling onCreateView,
 * it is ready to use. drawData function can be called, as well as drawDescription. getuv(), getDiagramTextSize(),
 * and setDiagramTextSize() are also available.
 */
class CieLuvFragment : Fragment() {
    private var listener: OnFragmentInteractionListener? = null
    private var _dataDescription: String = ""
    /**
     * Assigned only in onCreateView; using it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var cieLuv: CIE1976

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_cieluv, container, false).also {
            cieLuv = it.findViewById(R.id.cieluv)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val size = 16f // Set this size in dp, not px
        // Scales dp to pixels, for example 16 dp at density 1.5 gives 24 px.
        val px = size * resources.displayMetrics.density
        // px is now equal to the correct number of pixels size at your current resolution
        cieLuv.textSize = px
        // Runs after the text size is applied, so the host gets a configured diagram when it is
        // notified.
        listener?.onCieLuvFragmentCreated()
    }

    interface OnFragmentInteractionListener {
        fun onCieLuvFragmentCreated()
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
        // Passes the text through unchanged, with no saved XYZ caption added in front.
        cieLuv.drawDescription(description, true)
    }

    fun drawData(x: Float, y: Float, z: Float) {
        cieLuv.drawData(x, y, z)
    }

    fun getuv(): FloatArray {
        return cieLuv.getuv()
    }

    /**
     * Reads and writes the view's text size directly, in pixels like the value set in
     * onViewCreated.
     */
    var diagramTextSize: Float
        get() = cieLuv.textSize
        set(textSize) {
            cieLuv.textSize = textSize
        }
}
