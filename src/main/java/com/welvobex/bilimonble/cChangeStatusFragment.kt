/*
 * Fragment whose view is inflated from the fragment_changestatus layout without attaching it to
 * the container, since the fragment manager adds it. It also holds state for a GATT
 * characteristic, a notification checkbox, a value list backed by cValueAdapter, and a receive
 * counter.
 */
package com.welvobex.bilimonble

import android.bluetooth.BluetoothGattCharacteristic
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

class cChangeStatusFragment: Fragment() {
    private var thisReadCharacteristic: BluetoothGattCharacteristic? = null
    private lateinit var cbNotification: CheckBox
    private lateinit var recyclerView_Value: RecyclerView

    private var rxCount = 0
    private var valueAdapter: cValueAdapter? = null
    private val mValueList: MutableList<cValueInfo> = ArrayList()
    /**
     * The labels are looked up by position, and index 0 is Unknown.
     */
    val itemsDigital = arrayOf("Unknown","HIGH","LOW","PWM")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_changestatus, container, false)
    }
}
