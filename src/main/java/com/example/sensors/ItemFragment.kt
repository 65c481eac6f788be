/*
 * Shows the sensor list as a RecyclerView over DummyContent.SENSORITEMS. Taps go to the hosting
 * activity through the nested listener interface, which the fragment takes from its context on
 * attach, passes into the adapter when the view is created, and drops on detach.
 */
package com.example.sensors

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.example.sensors.dummy.DummyContent

/**
 * Lista de los sensores [DummyContent.SENSORITEMS]; la actividad que la contiene
 * implementa [OnListFragmentInteractionListener] para abrir el sensor pulsado.
 */
class ItemFragment : Fragment() {

   /**
    * The listener is non-null only between onAttach and onDetach. The adapter receives whatever
    * value it has when the view is created.
    */
   private var listener: OnListFragmentInteractionListener? = null

   override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
      val view = inflater.inflate(R.layout.fragment_item_list, container, false) as RecyclerView
      view.layoutManager = LinearLayoutManager(context)
      // onAttach runs before onCreateView in the fragment lifecycle, so the listener is already
      // set when it is captured here.
      view.adapter = MyItemRecyclerViewAdapter(DummyContent.SENSORITEMS, listener)
      return view
   }

   override fun onAttach(context: Context) {
      super.onAttach(context)
      // The host must implement the interface. Otherwise this cast throws a ClassCastException at
      // attach time.
      listener = context as OnListFragmentInteractionListener
   }

   override fun onDetach() {
      super.onDetach()
      // Clearing the listener stops a detached fragment from keeping a reference to its former
      // activity.
      listener = null
   }

   /**
    * The item is nullable, so implementations must handle a call without a sensor.
    */
   interface OnListFragmentInteractionListener {
      fun onListFragmentInteraction(item: DummyContent.SensorItem?)
   }
}
