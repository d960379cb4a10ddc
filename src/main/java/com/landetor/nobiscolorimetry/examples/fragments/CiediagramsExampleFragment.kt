/*
 * Shows three diagram views taken from one layout. Once the view exists it looks them up and sets
 * their display options in cieInit, then hands one X, Y, Z triple and a multi-line description to
 * them in drawDataAndDescription. The hosting context must implement
 * OnFragmentInteractionListener, and it is held only between attach and detach.
 */
package com.landetor.nobiscolorimetry.examples.fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.landetor.nobiscolorimetry.R
import com.landetor.nobiscolorimetry.ciediagrams.CIE1931
import com.landetor.nobiscolorimetry.ciediagrams.CIE1976
import com.landetor.nobiscolorimetry.ciediagrams.CIEColorSpace
import com.landetor.nobiscolorimetry.ciediagrams.CIELab

/**
 * A simple [Fragment] subclass.
 */
class CiediagramsExampleFragment : Fragment() {
    /**
     * Set in onViewCreated, and any use before then throws UninitializedPropertyAccessException,
     * so cieInit and the drawing must run after the lookups.
     */
    private lateinit var cie1931:CIE1931
    private lateinit var cieLuv:CIE1976
    private lateinit var cieLab:CIELab

    /**
     * Non-null only from onAttach until onDetach.
     */
    private var listener: OnFragmentInteractionListener? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_ciediagrams_example, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        cie1931 = view.findViewById(R.id.CIE1931)
        cieLuv = view.findViewById(R.id.CIE1976)
        cieLab = view.findViewById(R.id.CIELab)
        // Options are set before any data is drawn, so the first draw already uses them, including
        // the reference XYZ on cieLab.
        cieInit()

        drawDataAndDescription(95.0f, 100.0f, 100.0f,
            " This is just a longggg string\n Line2: I am line2\n Line3333333333333333333333333 is long2")


    }

    private fun cieInit() {
        cie1931.showText = false
        cieLuv.showGrid = false
        cieLab.showText = true

        cieLuv.textColor = Color.BLACK
        cieLab.textColor = Color.BLACK

        cieLab.colorSpace = CIEColorSpace.SRGB
        cie1931.colorSpace = CIEColorSpace.CIERGB

        cieLab.setMode(CIELab.CIELabMode.CIRCLE)
        cieLab.setReferenceXYZ(95.0f, 100.0f, 108.0f)
    }

    /**
     * The same X, Y and Z values go to both cieLab and cie1931, while the description goes to
     * cieLab and cieLuv.
     */
    private fun drawDataAndDescription(xL: Float, yL: Float, zL: Float, description: String) {
        cieLab.drawData(xL, yL, zL)
        cieLab.drawDescription(description)

        cie1931.drawData(xL, yL, zL)
        cieLuv.drawDescription(description)
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a host that does not implement the interface throws, so the fragment cannot
        // run without one.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }


}
