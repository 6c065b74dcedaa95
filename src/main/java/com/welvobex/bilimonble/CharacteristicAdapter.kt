package com.welvobex.bilimonble

import android.bluetooth.BluetoothGattCharacteristic
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvobex.bilimonble.ble.isWritable
import com.welvobex.bilimonble.ble.isWritableWithoutResponse

class CharacteristicAdapter(
    private val items: List<BluetoothGattCharacteristic>,
    private val onClickListener: ((characteristic: BluetoothGattCharacteristic) -> Unit)
    ) : RecyclerView.Adapter<CharacteristicAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_characteristic, parent, false)
        return ViewHolder(view, onClickListener)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    /**
     * The first characteristic that takes writes, with or without response, or null.
     */
    fun GetWritableCharacteristic(): BluetoothGattCharacteristic? =
        items.firstOrNull { it.isWritable() || it.isWritableWithoutResponse() }

    class ViewHolder(
        private val view: View,
        private val onClickListener: ((characteristic: BluetoothGattCharacteristic) -> Unit)
        ) : RecyclerView.ViewHolder(view) {

        fun bind(characteristic: BluetoothGattCharacteristic) {
            view.findViewById<TextView>(R.id.characteristic_uuid).text = characteristic.uuid.toString()
            view.setOnClickListener { onClickListener.invoke(characteristic) }
        }
    }
}
