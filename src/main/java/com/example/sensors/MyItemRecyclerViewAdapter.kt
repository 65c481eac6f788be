/*
 * Binds a list of DummyContent.SensorItem to RecyclerView rows, and each row shows the item's name
 * and icon. A single click listener is created once and shared by all rows. Each bound row stores
 * its item in the view's tag, and the listener reads the tapped item back from that tag and
 * forwards it to the optional ItemFragment.OnListFragmentInteractionListener.
 */
package com.example.sensors

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.example.sensors.dummy.DummyContent

/**
 * [RecyclerView.Adapter] that can display a [DummyContent.SensorItem] and makes a call to the
 * specified [ItemFragment.OnListFragmentInteractionListener].
 *
 */
class MyItemRecyclerViewAdapter(
   private val mValues: List<DummyContent.SensorItem>,
   private val mListener: ItemFragment.OnListFragmentInteractionListener?
) : RecyclerView.Adapter<MyItemRecyclerViewAdapter.ViewHolder>() {

   private val mOnClickListener: View.OnClickListener

   init {
      // Made once and shared by every row instead of one per bind. When mListener is null, clicks
      // are ignored.
      mOnClickListener = View.OnClickListener { v ->
         val item = v.tag as DummyContent.SensorItem
         // Notify the active callbacks interface (the activity, if the fragment is attached to
         // one) that an item has been selected.
         mListener?.onListFragmentInteraction(item)
      }
   }

   override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
      val view = LayoutInflater.from(parent.context)
         .inflate(R.layout.fragment_item, parent, false)
      return ViewHolder(view)
   }

   override fun onBindViewHolder(holder: ViewHolder, position: Int) {
      val item = mValues[position]
      holder.mContentView.text = item.name
      holder.mSensorIcon.setImageResource(item.iconId)

      with(holder.mView) {
         // This must be set on every bind, because a recycled view still carries the previous item
         // in its tag.
         tag = item
         setOnClickListener(mOnClickListener)
      }

   }

   /**
    * The row count comes straight from mValues, so indexes passed to onBindViewHolder run from 0
    * to size - 1.
    */
   override fun getItemCount(): Int = mValues.size

   inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
      val mContentView: TextView = mView.findViewById(R.id.content)
      val mSensorIcon:ImageView = mView.findViewById(R.id.item_icon)

      override fun toString(): String {
         return super.toString() + " '" + mContentView.text + "'"
      }
   }

}
