/*
 * Puts a CIELab diagram view in a fragment and forwards drawing, reference point, Lab readout and
 * text size calls to it, after onCreateView finds the view in the inflated layout. onAttach
 * requires the host to implement OnFragmentInteractionListener. onViewCreated sets a 16 dp text
 * size and turns the view's text on before notifying the host. That callback therefore marks the
 * point from which the forwarding methods can be called.
 */
package com.landetor.nobisspectrometer.fragments

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.landetor.nobiscolorimetry.ciediagrams.CIELab
import com.landetor.nobisspectrometer.R

/**
 * This fragment initializes a CIELAB diagram. After instantiating the diagram by calling onCreateView,
 * it is ready to use. setReferenceXYZ function can be used to set the reference or white point.
 * drawData function can be called, as well as drawDescription. getLab(), getDiagramTextSize(),
 * and setDiagramTextSize are also available.
 */
class CieLabFragment : Fragment() {
    private var listener: OnFragmentInteractionListener? = null
    private var _dataDescription: String = ""
    /**
     * Assigned only in onCreateView; calling any method before the view exists throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var cielab: CIELab

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_cielab, container, false).also {
            cielab = it.findViewById(R.id.cielab)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val size = 16f // Set this size in dp, not px
        // The text size is 16 dp times the screen density, for example 48 px at density 3.0.
        val px = size * resources.displayMetrics.density
        // px is now equal to the correct number of pixels size at your current resolution
        cielab.textSize = px
        cielab.showText = true
        listener?.onCieLabFragmentCreated()
    }

    interface OnFragmentInteractionListener {
        fun onCieLabFragmentCreated()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // Failing at attach time keeps this fragment away from a host that could never receive
            // the created callback.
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
        cielab.drawDescription(description, true)
    }

    fun drawData(x: Float, y: Float, z: Float) {
        cielab.drawData(x, y, z)
    }

    /**
     * Read from the view on every access; the fragment keeps no copy of the values.
     */
    val lab: FloatArray
        get() = cielab.lab

    fun setReferenceXYZ(x: Float, y: Float, z: Float) {
        cielab.setReferenceXYZ(x, y, z)
    }

    /**
     * The value is in pixels, like the one onViewCreated stores, so a size in dp must be
     * multiplied by the display density before it is set.
     */
    var diagramTextSize: Float
        get() = cielab.textSize
        set(textSize) {
            cielab.textSize = textSize
        }
}
