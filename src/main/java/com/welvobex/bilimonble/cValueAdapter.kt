/*
 * Shows parsed value entries, each row with its type, its value plus a unit suffix picked from the
 * type text, and a priority checkbox. Rows for updated entries are drawn in blue. A checkbox
 * toggle reaches the listener only when IsPriorityChangable is true and the user pressed the box.
 * Otherwise the box snaps back to the item's stored state, so the shown state changes only when
 * the owner updates the data and rebinds.
 */
package com.welvobex.bilimonble

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class cValueAdapter(private var context: Context, private val datas: List<cValueInfo>, private val onPriorCheckedChangeListener : OnPriorCheckedChangeListener) : RecyclerView.Adapter<cValueAdapter.ViewHolder>() {
    var IsPriorityChangable : Boolean = false

    interface OnPriorCheckedChangeListener {
        fun onPriorCheckedChanged(position : Int, isChecked : Boolean)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.valuelist, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item: cValueInfo = datas[position]
        val valuetype = item.valueType
        holder.valueType.text = valuetype
        var value = item.value
        // The first matching letter wins, so a type containing both V and H gets only [V]; for
        // example, type "XV" with value "12" shows "12 [V]".
        if(valuetype.contains("V"))
            value += " [V]"
        else if(valuetype.contains("H"))
            value += " [A]"
        else if(valuetype.contains("L"))
            value += " [mA]"
        // The dash appears only when no suffix was added, since a suffix makes even an empty value
        // non-empty.
        if(value.isEmpty()) value = "-"
        holder.value.text = value

        if(item.IsUpdated) {
            holder.value.setTextColor(Color.BLUE)
        } else {
            holder.value.setTextColor(Color.BLACK)
        }

        // Removing the old listener first stops the programmatic isChecked below, or a listener
        // left from a recycled row, from firing a change.
        holder.priorBox.setOnCheckedChangeListener(null)
        holder.priorBox.isChecked = item.isChecked
        holder.priorBox.setOnCheckedChangeListener { compoundButton: CompoundButton, isChecked: Boolean ->
            if (IsPriorityChangable && holder.priorBox.isPressed) {
                // This does not update item.isChecked, so the owner must update it and rebind for
                // the new state to stick.
                onPriorCheckedChangeListener.onPriorCheckedChanged(position, isChecked)
            } else {
                holder.priorBox.isChecked = item.isChecked
            }
        }

    }

    override fun getItemCount(): Int {
        return datas.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val valueType: TextView
        val value: TextView
        val priorBox: CheckBox

        init {
            valueType = itemView.findViewById(R.id.datatype)
            value = itemView.findViewById(R.id.datavalue)
            priorBox = itemView.findViewById(R.id.cb_prior)
        }
    }
}
