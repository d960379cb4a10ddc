/*
 * Shows saved spectrum records in a ListView and passes row clicks, long presses and list loads to
 * the host activity through OnFragmentInteractionListener. onAttach requires the host to implement
 * that listener, and onDetach clears it, so callbacks between those two points reach the host and
 * later ones do nothing. onCreateView builds the adapter over the current spectrumData list and
 * then calls initInteraction on the host. readAllRecord and onItemChanged swap in or refresh the
 * list, and readAllRecord needs onCreateView to have run first because it uses listView directly.
 */
package com.landetor.nobiscolorimetry.examples

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import com.landetor.nobiscolorimetry.R
import com.landetor.nobiscolorimetry.nobisdatabase.SpectrumAdapter
import com.landetor.nobiscolorimetry.nobisdatabase.SpectrumData

/**
 * A simple [Fragment] subclass.
 * Activities that contain this fragment must implement the
 * [AllRecordFragment.OnFragmentInteractionListener] interface
 * to handle interaction events.
 */
class AllRecordFragment : Fragment() {
    /**
     * Callbacks the host activity receives; each Int carries a list position except the value sent
     * from readAllRecord.
     */
    interface OnFragmentInteractionListener {
        fun initInteraction()
        fun onAllRecordInteraction(uri: Int)
        fun onFragmentInteraction(uri: Int)
        fun onItemLongClickInteraction(uri: Int)
    }

    private var listener: OnFragmentInteractionListener? = null

    private lateinit var listView: ListView
    private var spectrumData: ArrayList<SpectrumData> = arrayListOf()
    private var spectrumAdapter: SpectrumAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_all_record, container, false)

        // The adapter is built over whatever list spectrumData holds right now, so records stored
        // before the view is recreated show up again.
        spectrumAdapter = SpectrumAdapter(context!!, R.layout.spectrum_data, spectrumData)
        listView = view.findViewById(R.id.list_all_record)
        listView.adapter = spectrumAdapter

        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, itemView: View?, position: Int, id: Long) {
                onItemSelected(position)
            }
        }

        listView.onItemLongClickListener = object : AdapterView.OnItemLongClickListener {
            // Returning true consumes the long press, so the same touch does not also fire
            // onItemClick.
            override fun onItemLongClick(parent: AdapterView<*>?, itemView: View?, position: Int, id: Long): Boolean {
                onItemLongSelected(position)
                return true
            }
        }

        // This runs last so that listView and the adapter already exist if the host responds by
        // calling readAllRecord.
        if (null != listener) { listener!!.initInteraction() }

        return view
    }

    private fun onItemSelected(i: Int) {
        if (null != listener) { listener!!.onFragmentInteraction(i) }
    }

    private fun onItemLongSelected(i: Int) {
        if (null != listener) { listener!!.onItemLongClickInteraction(i) }
    }

    /**
     * Always replaces the adapter with one over the given list; calling this before onCreateView
     * throws, since listView is still uninitialized.
     */
    fun readAllRecord(items: ArrayList<SpectrumData>, context: Context) {
        spectrumData = items

        spectrumAdapter = SpectrumAdapter(context, R.layout.spectrum_data, spectrumData)
        spectrumAdapter?.notifyDataSetChanged()
        listView.adapter = spectrumAdapter

        if (null != listener) { listener!!.onAllRecordInteraction(1) }
    }

    /**
     * If the view has not been created yet, the adapter is null, so the list is only stored and
     * shown later. Passing the same list instance after changing it in place only triggers a
     * refresh.
     */
    fun onItemChanged(items: ArrayList<SpectrumData>) {
        // The adapter keeps the list it was built with, so a new list gets a new adapter.
        if (spectrumAdapter != null && items !== spectrumData) {
            spectrumAdapter = SpectrumAdapter(listView.context, R.layout.spectrum_data, items)
            listView.adapter = spectrumAdapter
        }
        spectrumData = items

        spectrumAdapter?.notifyDataSetChanged()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // Failing here makes a host that lacks the listener crash as soon as the fragment is
            // attached.
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }
}
