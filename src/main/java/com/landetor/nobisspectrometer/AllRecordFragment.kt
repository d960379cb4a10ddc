/*
 * Shows SpectrumData records in a ListView through a SpectrumAdapter and forwards taps and long
 * presses, by row position, to the host activity. The host must implement
 * OnFragmentInteractionListener, or attaching throws. After the view is built, initInteraction is
 * called so the host can push records in. The host does this through readAllRecord or
 * onItemChanged. Both touch listView, so they may only run after onCreateView.
 */
package com.landetor.nobisspectrometer

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import com.landetor.nobisspectrometer.nobisdatabase.SpectrumAdapter
import com.landetor.nobisspectrometer.nobisdatabase.SpectrumData

/**
 * Show all the records in a list.
 */
class AllRecordFragment : Fragment() {
    /**
     * Assigned in onCreateView; readAllRecord or onItemChanged called earlier would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var listView: ListView

    /**
     * Records shown in the list.
     */
    private var spectrumData = ArrayList<SpectrumData>()

    /**
     * Adapter of the record list.
     */
    private var spectrumAdapter: SpectrumAdapter? = null

    /**
     * Position arguments are ListView row indices of the current record list.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(position: Int)

        fun onItemLongClickInteraction(position: Int)

        fun onAllRecordInteraction(position: Int)

        fun initInteraction()
    }

    /**
     * Set in onAttach and cleared in onDetach, so clicks while detached are dropped.
     */
    private var listener: OnFragmentInteractionListener? = null
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_all_record, container, false)
        // Starts bound to the current spectrumData list, which is empty on first creation.
        spectrumAdapter = SpectrumAdapter(this.context!!, R.layout.spectrum_data, spectrumData)
        listView = view.findViewById(R.id.list_all_record)
        listView.adapter = spectrumAdapter
        listView.setOnItemClickListener { adapterView: AdapterView<*>, _: View, i: Int, _: Long ->
            onItemSelected(i)
        }
        // Returning true consumes the long press, so no ordinary click follows it.
        listView.setOnItemLongClickListener { adapterView: AdapterView<*>, _: View, i: Int, _: Long ->
            onItemLongSelected(i)
            true
        }
        // Runs after the adapter and listeners are in place, so the host may call readAllRecord
        // from inside this callback.
        listener?.initInteraction()
        return view
    }


    /**
     * SpectrumData clicked
     */
    private fun onItemSelected(pos: Int) {
        if (listener != null) {
            listener!!.onFragmentInteraction(pos)
        }
    }

    /**
     * SpectrumData long clicked
     */
    private fun onItemLongSelected(pos: Int) {
        if (listener != null) {
            listener!!.onItemLongClickInteraction(pos)
        }
    }

    /**
     * Replace the records and refresh the list view.
     */
    fun readAllRecord(items: java.util.ArrayList<SpectrumData>, context: Context) {
        // Every call builds a fresh adapter over the new list and rebinds it, then reports 1 to
        // the host.
        spectrumData = items
        spectrumAdapter = SpectrumAdapter(context, R.layout.spectrum_data, spectrumData)
        spectrumAdapter?.notifyDataSetChanged()
        listView.adapter = spectrumAdapter
        listener?.onAllRecordInteraction(1)
    }


    /**
     * Refresh listview when changing some rows in the listview.
     */
    fun onItemChanged(items: java.util.ArrayList<SpectrumData>) {
        // The adapter keeps the list it was built with, so a new list gets a new adapter.
        if (spectrumAdapter != null && items !== spectrumData) {
            // Takes the context from the list view, so callers need not pass one.
            spectrumAdapter = SpectrumAdapter(listView.context, R.layout.spectrum_data, items)
            listView.adapter = spectrumAdapter
        }
        // When the caller changed the same list in place, no adapter is built and only the notify
        // below redraws the rows.
        spectrumData = items
        spectrumAdapter?.notifyDataSetChanged()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // Aborts the attach when the host cannot receive callbacks.
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // From here until the next attach, row clicks reach no one.
        listener = null
    }
}
