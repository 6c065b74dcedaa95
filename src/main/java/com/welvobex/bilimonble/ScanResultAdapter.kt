/*
 * Displays a fixed list of BLE scan results in a RecyclerView, one row per result showing device
 * name, address and signal strength. onCreateViewHolder inflates a row and gives each ViewHolder
 * the same click callback. onBindViewHolder then passes the result at that position to bind, which
 * fills the row and wires its click to report that result.
 */
package com.welvobex.bilimonble

import android.bluetooth.le.ScanResult
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ScanResultAdapter (
    private val items: List<ScanResult>,
    private val onClickListener: ((device: ScanResult) -> Unit)
    ): RecyclerView.Adapter<ScanResultAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Passing the parent lets the layout parameters resolve, while false leaves attaching the
        // row to RecyclerView itself.
        val view = inflater.inflate(R.layout.row_scan_result, parent, false)
        return ViewHolder(view, onClickListener)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
    }

    class ViewHolder(
        private val view: View,
        private val onClickListener: ((device: ScanResult) -> Unit)
        ) : RecyclerView.ViewHolder(view){

        fun bind(result: ScanResult) {
            val deviceName = view.findViewById<TextView>(R.id.device_name)
            // Devices that report no name show a placeholder instead of a blank field.
            deviceName.text = result.device.name ?: "Unnamed"

            val macAddress = view.findViewById<TextView>(R.id.mac_address)
            macAddress.text = result.device.address

            val signalStrength = view.findViewById<TextView>(R.id.signal_strength)
            signalStrength.text = "${result.rssi} dBm"

            // The listener is replaced on every bind, so a recycled row reports the result it
            // currently shows.
            view.setOnClickListener { onClickListener.invoke(result) }
        }
    }
}
