/*
 * Connects the screen to one BLE device, decodes text notifications from it into a live value list
 * or two line charts, and sends text commands back. Device events arrive through
 * connectionEventListener, go through UpdateValueList into mValueList or the two channel buffers,
 * and are redrawn on the main handler. The list is redrawn by updateValueAdapter; the charts are
 * redrawn by the self-reposting thread4Graph loop. Commands go through Write2Device to
 * thisWriteCharacteristic. thisWriteCharacteristic is set by setupRecyclerView or
 * showWritePayloadDialog. thisReadCharacteristic is set only when characteristicProperties is
 * first evaluated, so notification toggles need a characteristic's options to have been opened
 * first.
 */
package com.welvobex.bilimonble

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.welvobex.bilimonble.ble.ConnectionEventListener
import com.welvobex.bilimonble.ble.ConnectionManager
import com.welvobex.bilimonble.ble.isIndicatable
import com.welvobex.bilimonble.ble.isNotifiable
import com.welvobex.bilimonble.ble.isReadable
import com.welvobex.bilimonble.ble.isWritable
import com.welvobex.bilimonble.ble.isWritableWithoutResponse
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.jetbrains.anko.alert
import org.jetbrains.anko.selector

/**
 * Also acts as the adapter's listener, so a priority tick in a row comes back through
 * onPriorCheckedChanged.
 */
class BleOperationsActivity : AppCompatActivity(), cValueAdapter.OnPriorCheckedChangeListener {

    /**
     * Taken from the launching intent in onCreate, before anything that reads characteristics.
     */
    private lateinit var device: BluetoothDevice
    private lateinit var thisReadCharacteristic : BluetoothGattCharacteristic // used for enabling/disabling notifications
    private lateinit var thisWriteCharacteristic : BluetoothGattCharacteristic // used for outgoing commands
    /**
     * Shared with valueAdapter, which gets this same list in onCreate, so edits here show after a
     * notifyDataSetChanged.
     */
    private val mValueList = mutableListOf<cValueInfo>()
    private lateinit var valueAdapter: cValueAdapter
    private val dateFormatter = SimpleDateFormat("MMM d, HH:mm:ss", Locale.US)
    /**
     * Flattens every service's characteristics into one list, computed once on first use; a null
     * service list or null characteristic list becomes empty.
     */
    internal val characteristics by lazy {
        ConnectionManager.servicesOnDevice(device)?.flatMap { service ->
            service.characteristics ?: listOf()
        } ?: listOf()
    }
    /**
     * Spinner positions 0 to 3 map to the branches in SetSelectedStatus_Digital.
     */
    val itemsDigital = arrayOf("Unknown", "HIGH", "LOW", "PWM" )
    val itemsReference = arrayOf("None", "ResetReference", "ClearReference" )
    val digitalValues = arrayOf("-1", "-100", "-10", null )
    /**
     * Tracks whether notifications on thisReadCharacteristic were asked for, so the graph button
     * only enables them when they are off.
     */
    var IsNotificationEnabled = false
    /**
     * Prefix that UpdateValueList matches when graphing, for example "A1" selects types containing
     * "A1C1" and "A1C2".
     */
    var VIAddress = "-"
    var entry_channel1 = mutableListOf<Entry>()
    var entry_channel2 = mutableListOf<Entry>()
    var xVals = ArrayList<String>()
    var isGraphActivated = false;
    /**
     * Rolling sample buffers per channel, filled by UpdateValueList while graphing and turned into
     * chart entries by thread4Graph.
     */
    private val mValueList4Channel1 = ArrayList<Float>()
    private val mValueList4Channel2 = ArrayList<Float>()
    val handler4Graph = Handler(Looper.myLooper()!!)
    var lineDataSet4Channel1: LineDataSet? = null
    var lineDataSet4Channel2: LineDataSet? = null
    /**
     * Never started as a thread; it is posted to the main-looper handler as a Runnable, so run
     * executes on the UI thread and may touch views. Each run reposts itself 500 ms later while
     * isGraphActivated is true, whether or not data was drawn, so clearing that flag ends the
     * loop.
     */
    private val thread4Graph: Thread = object: Thread() {
        override fun run() {
            super.run()
            // Draws only when both channels hold samples; otherwise it just schedules the next
            // try.
            if (mValueList4Channel1.isNotEmpty() && mValueList4Channel2.isNotEmpty()) {
                xVals.clear()
                entry_channel1.clear()
                entry_channel2.clear()
                // Plots only as many points as the shorter buffer, for example 5 samples on
                // channel 1 and 3 on channel 2 give x = 0, 1, 2 on both charts.
                var maxDataLength = mValueList4Channel2.size
                if (maxDataLength > mValueList4Channel1.size)
                    maxDataLength = mValueList4Channel1.size
                for (i in 0..maxDataLength-1) {
                    xVals.add(i.toString())
                    entry_channel1.add(Entry(i.toFloat(), mValueList4Channel1.get(i)))
                    entry_channel2.add(Entry(i.toFloat(), mValueList4Channel2.get(i)))
                }

                // New data sets are built on every run from the freshly filled entry lists, so
                // each redraw shows the whole current buffer.
                lineDataSet4Channel1 = LineDataSet(entry_channel1, "LineGraph1")
                lineDataSet4Channel1!!.setColor(Color.RED)
                lineDataSet4Channel2 = LineDataSet(entry_channel2, "LineGraph2")
                lineDataSet4Channel2!!.setColor(Color.BLUE)
                val data1 = LineData(lineDataSet4Channel1)
                val data2 = LineData(lineDataSet4Channel2)
                var lineChart = (findViewById<LineChart>(R.id.linechart_channel1))
                lineChart.setData(data1)
                (findViewById<LineChart>(R.id.linechart_channel2)).setData(data2)
                //HORIZONTAL AXIS
                var xAxis = lineChart?.xAxis
                if (xAxis != null) {
                    xAxis?.valueFormatter = IndexAxisValueFormatter(xVals)
                    xAxis?.position = XAxis.XAxisPosition.BOTTOM
                    xAxis?.textSize = 13f
                    xAxis?.setDrawGridLines(false)
                    xAxis?.labelCount = 11
                }

                //VERTICAL AXIS
                var yAxis = lineChart.axisLeft
                yAxis.setLabelCount(5, true)
                yAxis.textColor = Color.LTGRAY

                var layoutParams = (findViewById<LineChart>(R.id.linechart_channel1)).layoutParams
                val displayMetrics = getResources().getDisplayMetrics()
                // Each chart is sized to a quarter of the screen height, for example 2000 px gives
                // a 500 px chart.
                var heightInPixels = displayMetrics.heightPixels * 0.25
                layoutParams.height = heightInPixels.toInt()
                lineChart.setLayoutParams(layoutParams)

                lineChart = (findViewById<LineChart>(R.id.linechart_channel2))

                //VERTICAL AXIS
                yAxis = lineChart.axisLeft
                yAxis.setLabelCount(5, true)
                yAxis.textColor = Color.LTGRAY

                layoutParams = lineChart.layoutParams
                heightInPixels = displayMetrics.heightPixels * 0.25
                layoutParams.height = heightInPixels.toInt()
                lineChart.setLayoutParams(layoutParams);

                //CHECK OUTPUT
                (findViewById<LineChart>(R.id.linechart_channel1)).invalidate()
                (findViewById<LineChart>(R.id.linechart_channel2)).invalidate()

                //UPDATE THREAD
                if (isGraphActivated) handler.postDelayed(this, 500)
            }
            else
                if (isGraphActivated) handler.postDelayed(this, 500)
        }
    }

    /**
     * Actions offered in the selector for a characteristic; action is the label shown, and the
     * chosen index maps back to the enum.
     */
    private enum class CharacteristicProperty {
        Readable,
        Writable,
        WritableWithoutResponse,
        Notifiable,
        Indicatable;

        val action
            get() = when (this) {
                Readable -> "Read"
                Writable -> "Write"
                WritableWithoutResponse -> "Write Without Response"
                Notifiable -> "Toggle Notifications"
                Indicatable -> "Toggle Indications"
            }
    }

    /**
     * Computed once, on the first showCharacteristicOptions call. Besides listing each
     * characteristic's properties, it has a side effect: it picks the read characteristic and
     * switches the screen to the value list.
     */
    private val characteristicProperties by lazy {
        characteristics.map { characteristic ->
            characteristic to mutableListOf<CharacteristicProperty>().apply {
                if (characteristic.isNotifiable()) {
                    add(CharacteristicProperty.Notifiable)
                    Log.d("[Notifiable0]", characteristic.uuid.toString())
                }
                if (characteristic.isIndicatable()) add(CharacteristicProperty.Indicatable)
                if (characteristic.isReadable()) {
                    add(CharacteristicProperty.Readable)
                    Log.d("[Readable0]", characteristic.uuid.toString())
                }
                if (characteristic.isWritable()) add(CharacteristicProperty.Writable)
                if (characteristic.isWritableWithoutResponse()) {
                    add(CharacteristicProperty.WritableWithoutResponse)
                }
                // The last characteristic in iteration order that is both readable and notifiable
                // becomes thisReadCharacteristic.
                if (characteristic.isReadable() && characteristic.isNotifiable()) {
                    thisReadCharacteristic = characteristic
                    (findViewById<LinearLayout>(R.id.mtu_container)).setVisibility(View.GONE)
                    (findViewById<LinearLayout>(R.id.characteristics_list)).setVisibility(View.GONE)
                    (findViewById<TextView>(R.id.characteristics_title)).setVisibility(View.GONE)
                    (findViewById<LinearLayout>(R.id.ll_valuelist)).setVisibility(View.VISIBLE)
                    (findViewById<ScrollView>(R.id.sv_changestatus)).setVisibility(View.GONE)
                    (findViewById<LinearLayout>(R.id.ll_graphs)).setVisibility(View.GONE)
                }
            }.toList()
        }.toMap()
    }

    /**
     * Building this adapter triggers the characteristics lazy value, which needs device to be set
     * already; a row tap opens the action selector.
     */
    private val characteristicAdapter: CharacteristicAdapter by lazy {
        CharacteristicAdapter(characteristics) { characteristic ->
            showCharacteristicOptions(characteristic)
        }
    }

    /**
     * Holds UUIDs only after the listener confirms enable or disable, and decides which way the
     * toggle action goes.
     */
    private var notifyingCharacteristics = mutableListOf<UUID>()
    private lateinit var recyclerView_Value: RecyclerView

    /**
     * Main-looper handler used for list refreshes and the graph loop, so posted work always runs
     * on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One shared Runnable, posted after data changes, so the list redraw happens on the main
     * thread.
     */
    val updateValueAdapter = object : Runnable {
        override fun run() {
            valueAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Registered in onCreate and removed in onDestroy.
     */
    private val connectionEventListener by lazy {
        ConnectionEventListener().apply {
            onMtuChanged = { _, mtu -> log("MTU updated to $mtu") }
            // Notification payloads are decoded as UTF-8 text before parsing.
            onCharacteristicChanged = { _, characteristic ->
                UpdateValueList(String(characteristic.value))
            }
            onNotificationsEnabled = { _, characteristic ->
                notifyingCharacteristics.add(characteristic.uuid)
            }
            onNotificationsDisabled = { _, characteristic ->
                notifyingCharacteristics.remove(characteristic.uuid)
            }
        }
    }

    /**
     * Turns the spinner labels into the numbers the device expects, for example "HIGH" gives
     * "-100" and "LOW" gives "-10"; any other text, such as a PWM "128", passes through unchanged.
     */
    private fun GetDigitalValue(dataValue: String): String {
        var sDigitalValue = dataValue
        if (dataValue == "HIGH") {
            sDigitalValue = "-100"
        }
        else if (dataValue == "LOW") {
            sDigitalValue = "-10"
        }
        return sDigitalValue
    }

    /**
     * Position 1 or 2 fills in "HIGH" or "LOW" and locks the field. Position 3 (PWM) clears it and
     * unlocks it for typed input. Position 0 only clears the text and leaves the enabled state as
     * it was.
     */
    private fun SetSelectedStatus_Digital(position: Int, etStatusValue: EditText) {
        if (position == 0) {
            etStatusValue.setText("")
        }
        else {
            if ((position == 1) || (position == 2)) {
                etStatusValue.setText(itemsDigital[position])
                etStatusValue.setEnabled(false)
                etStatusValue.setFocusable(false)
                etStatusValue.setFocusableInTouchMode(false)
            }
            else if (position == 3) {
                etStatusValue.setText("")
                etStatusValue.setHint("0~255")
                etStatusValue.setEnabled(true)
                etStatusValue.setFocusable(true)
                etStatusValue.isFocusableInTouchMode = true
            }
            else {
                etStatusValue.setText("")
                etStatusValue.setHint("Digital command")
            }
        }
    }
    
    /**
     * Sets the layout, registers the listener and reads the device before any UI that uses them.
     * It then wires the MTU request, the notification checkbox, the command buttons, the view
     * switches, the spinners and the channel radio buttons.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ble_operations)
        ConnectionManager.registerListener(connectionEventListener)
        // Throws if the intent carries no device, since every later call needs it.
        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
            ?: error("Missing BluetoothDevice from MainActivity!")
        ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.BLUETOOTH_CONNECT
        )
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(true)
            title = device.name.toString()
        }
        // Must follow the device assignment, because the characteristic adapter reads services
        // from this device.
        setupRecyclerView()

        // Requires non-blank input; any text that parses as an integer is passed to requestMtu,
        // and text such as "abc" is only logged.
        findViewById<Button>(R.id.request_mtu_button).setOnClickListener {
            if (findViewById<EditText>(R.id.mtu_field).text.isNotEmpty() &&
                findViewById<EditText>(R.id.mtu_field).text.isNotBlank()) {
                findViewById<EditText>(R.id.mtu_field).text.toString().toIntOrNull()?.let { mtu ->
                    log("Requesting for MTU value of $mtu")
                    ConnectionManager.requestMtu(device, mtu)
                } ?: log("Invalid MTU value: ${findViewById<EditText>(R.id.mtu_field).text}")
            } else {
                log("Please specify a numeric value for desired ATT MTU (23-517)")
            }
            hideKeyboard()
        }

        valueAdapter = cValueAdapter(this, mValueList, this)
        findViewById<RecyclerView>(R.id.valuelist_recycler_view).apply {
            adapter = valueAdapter
        }
        with(findViewById<RecyclerView>(R.id.valuelist_recycler_view)) {
            layoutManager = LinearLayoutManager(this@BleOperationsActivity)
        }

        // Enabling also blocks priority reordering in the value adapter, and disabling allows it
        // again. Both need thisReadCharacteristic to be assigned already.
        findViewById<CheckBox>(R.id.cb_notification).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                ConnectionManager.enableNotifications(device, thisReadCharacteristic)
                IsNotificationEnabled = true
                (findViewById<CheckBox>(R.id.cb_notification)).setChecked(true)
                valueAdapter.IsPriorityChangable = false
            }
            else {
                ConnectionManager.disableNotifications(device, thisReadCharacteristic)
                IsNotificationEnabled = false
                (findViewById<CheckBox>(R.id.cb_notification)).setChecked(false)
                valueAdapter.IsPriorityChangable = true
            }
        }

        // Each send button prefixes its field with a fixed channel tag. For example, HIGH on the
        // first row goes out as "D1:-100", and PWM with 128 on the third row as "D4:128".
        findViewById<Button>(R.id.btn_send11).also {
            it.setOnClickListener {
                val sStatusValue = GetDigitalValue((findViewById<EditText>(R.id.et_statusvalue11)).text.toString())
                if ((sStatusValue != "") && (sStatusValue.length > 0))
                    Write2Device("D1:" + sStatusValue)
            }
        }
        findViewById<Button>(R.id.btn_send12).also {
            it.setOnClickListener {
                val sStatusValue = GetDigitalValue((findViewById<EditText>(R.id.et_statusvalue12)).text.toString())
                if ((sStatusValue != "") && (sStatusValue.length > 0))
                    Write2Device("D2:" + sStatusValue)
            }
        }
        findViewById<Button>(R.id.btn_send13).also {
            it.setOnClickListener {
                val sStatusValue = GetDigitalValue((findViewById<EditText>(R.id.et_statusvalue13)).text.toString())
                if ((sStatusValue != "") && (sStatusValue.length > 0))
                    Write2Device("D4:" + sStatusValue)
            }
        }
        findViewById<Button>(R.id.btn_send14).also {
            it.setOnClickListener {
                val sStatusValue = GetDigitalValue((findViewById<EditText>(R.id.et_statusvalue14)).text.toString())
                if ((sStatusValue != "") && (sStatusValue.length > 0))
                    Write2Device("D5:" + sStatusValue)
            }
        }
        findViewById<Button>(R.id.btn_send15).also {
            it.setOnClickListener {
                val sStatusValue = GetDigitalValue((findViewById<EditText>(R.id.et_statusvalue15)).text.toString())
                if ((sStatusValue != "") && (sStatusValue.length > 0))
                    Write2Device("D9:" + sStatusValue)
            }
        }
        findViewById<Button>(R.id.btn_send16).also {
            it.setOnClickListener {
                val sStatusValue = GetDigitalValue((findViewById<EditText>(R.id.et_statusvalue16)).text.toString())
                if ((sStatusValue != "") && (sStatusValue.length > 0))
                    Write2Device("D10:" + sStatusValue)
            }
        }
        findViewById<Button>(R.id.btn_send17).also {
            it.setOnClickListener {
                val sStatusValue = GetDigitalValue((findViewById<EditText>(R.id.et_statusvalue17)).text.toString())
                if ((sStatusValue != "") && (sStatusValue.length > 0))
                    Write2Device("D11:" + sStatusValue)
            }
        }
        findViewById<Button>(R.id.btn_send18).also {
            it.setOnClickListener {
                val sStatusValue = GetDigitalValue((findViewById<EditText>(R.id.et_statusvalue18)).text.toString())
                if ((sStatusValue != "") && (sStatusValue.length > 0))
                    Write2Device("D12:" + sStatusValue)
            }
        }
        // Sends the field as typed, but only when it is longer than three characters.
        findViewById<Button>(R.id.btn_send90).also {
            it.setOnClickListener {
                val sStatusValue = GetDigitalValue((findViewById<EditText>(R.id.et_statusvalue90)).text.toString())
                if ((sStatusValue != "") && (sStatusValue.length > 3))
                    Write2Device(sStatusValue)
            }
        }
        // Needs at least two characters. Spinner position 1 sends "RSRef:" and position 2 sends
        // "CLRef:", for example "RSRef:999"; position 0 sends nothing.
        findViewById<Button>(R.id.btn_send19).also {
            it.setOnClickListener {
                val sStatusValue = GetDigitalValue((findViewById<EditText>(R.id.et_statusvalue19)).text.toString())
                if ((sStatusValue != "") && (sStatusValue.length >= 2)) {
                    if ((findViewById<Spinner>(R.id.sp_statusname19)).getSelectedItemPosition() == 1)
                        Write2Device("RSRef:" + sStatusValue)
                    else if ((findViewById<Spinner>(R.id.sp_statusname19)).getSelectedItemPosition() == 2)
                        Write2Device("CLRef:" + sStatusValue)
                }
            }
        }

        // Returns to the value list and hides every other panel.
        findViewById<Button>(R.id.btn_cancel10).also {
            it.setOnClickListener {
                (findViewById<LinearLayout>(R.id.mtu_container)).setVisibility(View.GONE)
                (findViewById<LinearLayout>(R.id.characteristics_list)).setVisibility(View.GONE)
                (findViewById<TextView>(R.id.characteristics_title)).setVisibility(View.GONE)
                (findViewById<LinearLayout>(R.id.ll_valuelist)).setVisibility(View.VISIBLE)
                (findViewById<LinearLayout>(R.id.ll_graphs)).setVisibility(View.GONE)
                (findViewById<ScrollView>(R.id.sv_changestatus)).setVisibility(View.GONE)
            }
        }
        findViewById<Button>(R.id.btn_sendCommand).also {
            it.setOnClickListener {
                (findViewById<ScrollView>(R.id.sv_changestatus)).setVisibility(View.VISIBLE)
                (findViewById<LinearLayout>(R.id.ll_graphs)).setVisibility(View.GONE)
                (findViewById<LinearLayout>(R.id.ll_valuelist)).setVisibility(View.GONE)
            }
        }
        // Clears old samples and turns on graphing before the first run, so UpdateValueList routes
        // matching values into the buffers. It turns notifications on if they are off, then starts
        // the redraw loop after 100 ms.
        findViewById<Button>(R.id.btn_tographs).also {
            it.setOnClickListener {
                (findViewById<ScrollView>(R.id.sv_changestatus)).setVisibility(View.GONE)
                (findViewById<LinearLayout>(R.id.ll_valuelist)).setVisibility(View.GONE)
                (findViewById<LinearLayout>(R.id.ll_graphs)).setVisibility(View.VISIBLE)
                mValueList4Channel1.clear()
                mValueList4Channel2.clear()
                isGraphActivated = true
                if (IsNotificationEnabled == false) {
                    ConnectionManager.enableNotifications(device, thisReadCharacteristic)
                    IsNotificationEnabled = true
                    (findViewById<CheckBox>(R.id.cb_notification)).setChecked(true)
                }
                handler.postDelayed(thread4Graph, 100)
            }
        }
        // Sends "VINo:9999" and clears the graph flag; the loop stops at its next run, which no
        // longer reposts.
        findViewById<Button>(R.id.btn_tovaluelist).also {
            it.setOnClickListener {
                Write2Device("VINo:9999")
                (findViewById<LinearLayout>(R.id.ll_valuelist)).setVisibility(View.VISIBLE)
                (findViewById<ScrollView>(R.id.sv_changestatus)).setVisibility(View.GONE)
                (findViewById<LinearLayout>(R.id.ll_graphs)).setVisibility(View.GONE)
                isGraphActivated = false
            }
        }

        // One adapter for all eight digital spinners and a separate one for the reference spinner;
        // positions match itemsDigital and itemsReference.
        val adapterDigital = ArrayAdapter(this, android.R.layout.simple_spinner_item, itemsDigital)
        adapterDigital.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val adapterReference = ArrayAdapter(this, android.R.layout.simple_spinner_item, itemsReference)
        adapterReference.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        (findViewById<Spinner>(R.id.sp_statusname11)).adapter = adapterDigital
        (findViewById<Spinner>(R.id.sp_statusname12)).adapter = adapterDigital
        (findViewById<Spinner>(R.id.sp_statusname13)).adapter = adapterDigital
        (findViewById<Spinner>(R.id.sp_statusname14)).adapter = adapterDigital
        (findViewById<Spinner>(R.id.sp_statusname15)).adapter = adapterDigital
        (findViewById<Spinner>(R.id.sp_statusname16)).adapter = adapterDigital
        (findViewById<Spinner>(R.id.sp_statusname17)).adapter = adapterDigital
        (findViewById<Spinner>(R.id.sp_statusname18)).adapter = adapterDigital
        (findViewById<Spinner>(R.id.sp_statusname19)).adapter = adapterReference
        (findViewById<Spinner>(R.id.sp_statusname11)).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            // Each digital spinner drives the EditText on its own row through the shared position
            // rules.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                SetSelectedStatus_Digital(position, (findViewById<EditText>(R.id.et_statusvalue11)))
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
                // Another interface callback
            }
        }
        (findViewById<Spinner>(R.id.sp_statusname12)).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                SetSelectedStatus_Digital(position, (findViewById<EditText>(R.id.et_statusvalue12)))
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
                // Another interface callback
            }
        }
        (findViewById<Spinner>(R.id.sp_statusname13)).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                SetSelectedStatus_Digital(position, (findViewById<EditText>(R.id.et_statusvalue13)))
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
                // Another interface callback
            }
        }
        (findViewById<Spinner>(R.id.sp_statusname14)).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                SetSelectedStatus_Digital(position, (findViewById<EditText>(R.id.et_statusvalue14)))
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
                // Another interface callback
            }
        }
        (findViewById<Spinner>(R.id.sp_statusname15)).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                SetSelectedStatus_Digital(position, (findViewById<EditText>(R.id.et_statusvalue15)))
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
                // Another interface callback
            }
        }
        (findViewById<Spinner>(R.id.sp_statusname16)).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                SetSelectedStatus_Digital(position, (findViewById<EditText>(R.id.et_statusvalue16)))
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
                // Another interface callback
            }
        }
        (findViewById<Spinner>(R.id.sp_statusname17)).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                SetSelectedStatus_Digital(position, (findViewById<EditText>(R.id.et_statusvalue17)))
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
                // Another interface callback
            }
        }
        (findViewById<Spinner>(R.id.sp_statusname18)).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                SetSelectedStatus_Digital(position, (findViewById<EditText>(R.id.et_statusvalue18)))
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
                // Another interface callback
            }
        }
        (findViewById<Spinner>(R.id.sp_statusname19)).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            // The reference field is cleared and unlocked first. Positions 1 and 2 then set a
            // hint, and position 0 locks the field again.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                (findViewById<EditText>(R.id.et_statusvalue19)).setText("")
                (findViewById<EditText>(R.id.et_statusvalue19)).setEnabled(true)
                (findViewById<EditText>(R.id.et_statusvalue19)).setFocusable(true)
                (findViewById<EditText>(R.id.et_statusvalue19)).isFocusableInTouchMode = true
                if (position == 1) {
                    (findViewById<EditText>(R.id.et_statusvalue19)).setHint("Reset Address, ex. 999")
                } else if (position == 2) {
                    (findViewById<EditText>(R.id.et_statusvalue19)).setHint("Clear Address, ex. 999")
                } else {
                    (findViewById<EditText>(R.id.et_statusvalue19)).setEnabled(false)
                    (findViewById<EditText>(R.id.et_statusvalue19)).setFocusable(false)
                    (findViewById<EditText>(R.id.et_statusvalue19)).setFocusableInTouchMode(false)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // Another interface callback
            }
        }
        // Each radio button picks a VIAddress prefix, sends its own "VINo" command and empties
        // both buffers, so samples from the old prefix never mix into the charts.
        findViewById<RadioButton>(R.id.rb_vi0).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                VIAddress = "A0"
                Write2Device("VINo:100")
                mValueList4Channel1.clear()
                mValueList4Channel2.clear()
                Log.d("RADIO", "Pirates is checked: $isChecked")
            }
        }
        findViewById<RadioButton>(R.id.rb_vi1).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                VIAddress = "A1"
                Write2Device("VINo:110")
                mValueList4Channel1.clear()
                mValueList4Channel2.clear()
                Log.d("RADIO", "Pirates is checked: $isChecked")
            }
        }
        findViewById<RadioButton>(R.id.rb_vi2).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                VIAddress = "A2"
                Write2Device("VINo:120")
                mValueList4Channel1.clear()
                mValueList4Channel2.clear()
                Log.d("RADIO", "Pirates is checked: $isChecked")
            }
        }
        findViewById<RadioButton>(R.id.rb_vi3).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                VIAddress = "A3"
                Write2Device("VINo:130")
                mValueList4Channel1.clear()
                mValueList4Channel2.clear()
                Log.d("RADIO", "Pirates is checked: $isChecked")
            }
        }
    }

    /**
     * Runs on every resume, so coming back always shows the characteristic list with the other
     * panels hidden.
     */
    override fun onResume() {
        super.onResume()
        (findViewById<LinearLayout>(R.id.mtu_container)).setVisibility(View.GONE)
        (findViewById<LinearLayout>(R.id.characteristics_list)).setVisibility(View.VISIBLE)
        (findViewById<TextView>(R.id.characteristics_title)).setVisibility(View.VISIBLE)
        (findViewById<LinearLayout>(R.id.ll_valuelist)).setVisibility(View.GONE)
        (findViewById<LinearLayout>(R.id.ll_graphs)).setVisibility(View.GONE)
        (findViewById<ScrollView>(R.id.sv_changestatus)).setVisibility(View.GONE)
    }

    override fun onDestroy() {
        // ConnectionManager holds the listener registered in onCreate. It is removed here so
        // events no longer reach this activity once the connection is torn down. A pending graph
        // run is dropped too, so the graph loop does not outlive the activity.
        ConnectionManager.unregisterListener(connectionEventListener)
        handler.removeCallbacks(thread4Graph)
        // Device is the one read from the intent in onCreate.
        ConnectionManager.teardownConnection(device)
        super.onDestroy()
    }

    /**
     * The action bar's up arrow behaves like the back key; other items go to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Tries to take a writable characteristic from the adapter. If it returns null, the !! throws,
     * the empty catch swallows it, and thisWriteCharacteristic stays unset until
     * showWritePayloadDialog assigns it.
     */
    private fun setupRecyclerView() {
        findViewById<RecyclerView>(R.id.characteristics_recycler_view).apply {
            adapter = characteristicAdapter
            try {
                thisWriteCharacteristic = (adapter as CharacteristicAdapter).GetWritableCharacteristic()!!
            } catch (e: Exception) {
            }
            layoutManager = LinearLayoutManager(
                this@BleOperationsActivity,
                RecyclerView.VERTICAL,
                false
            )
            // The list sits inside a scrolling layout, and turning off change animations avoids a
            // flash when rows are updated.
            isNestedScrollingEnabled = false
            itemAnimator.let {
                if (it is SimpleItemAnimator) {
                    it.supportsChangeAnimations = false
                }
            }
        }
    }

    /**
     * Safe to call from any thread, since the view update is posted to the UI thread. Each call
     * replaces the text, for example "Mar 5, 14:03:22: MTU updated to 247".
     */
    internal fun log(message: String) {
        val formattedMessage = String.format("%s: %s", dateFormatter.format(Date()), message)
        runOnUiThread {
            findViewById<TextView>(R.id.log_text_view).text = formattedMessage
        }
    }

    /**
     * The first call evaluates characteristicProperties, which assigns thisReadCharacteristic and
     * switches panels. A characteristic missing from that map shows nothing.
     */
    internal fun showCharacteristicOptions(characteristic: BluetoothGattCharacteristic) {
        characteristicProperties[characteristic]?.let { properties ->
            selector("Select an action to perform", properties.map { it.action }) { _, i ->
                when (properties[i]) {
                    CharacteristicProperty.Readable -> {
                        ConnectionManager.readCharacteristic(device, characteristic)
                    }
                    CharacteristicProperty.Writable, CharacteristicProperty.WritableWithoutResponse -> {
                        showWritePayloadDialog(characteristic)
                    }
                    // Toggles by membership in notifyingCharacteristics, so a second request sent
                    // before the listener confirms the first goes the same way.
                    CharacteristicProperty.Notifiable, CharacteristicProperty.Indicatable -> {
                        if (notifyingCharacteristics.contains(characteristic.uuid)) {
                            ConnectionManager.disableNotifications(device, characteristic)
                        } else {
                            ConnectionManager.enableNotifications(device, characteristic)
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes this characteristic the target of Write2Device and at once sends "Valid:100" to it,
     * before the hex dialog opens.
     */
    internal fun showWritePayloadDialog(characteristic: BluetoothGattCharacteristic) {
        val hexField = layoutInflater.inflate(R.layout.edittext_hex_payload, null) as EditText
        thisWriteCharacteristic = characteristic
        Write2Device("Valid:100")
        alert {
            customView = hexField
            isCancelable = false
            positiveButton("Write") { with(hexField.text.toString()) {
                if (isNotEmpty() && isNotBlank()) {
                    // Bad hex is caught here. The dialog closes without a write and only a log
                    // line is shown.
                    val bytes = try { hexToBytes(this) } catch (e: NumberFormatException) {
                        log("Please enter a valid hex payload to write to ${characteristic.uuid}")
                        return@positiveButton
                    }
                    log("Writing to ${characteristic.uuid}")
                    ConnectionManager.writeCharacteristic(device, characteristic, bytes)
                } else {
                    log("Please enter a hex payload to write to ${characteristic.uuid}")
                }
            }
            }
            noButton {}
        }.show()
        hexField.showKeyboard()
    }

    /**
     * Sends text as UTF-8 bytes. Any exception, such as thisWriteCharacteristic not yet assigned,
     * is only logged, so a command can be dropped silently.
     */
    private fun Write2Device(dataString: String) {
        val data = dataString.toByteArray()
        Log.d("[TxCommand]", dataString)
        try {
            ConnectionManager.writeCharacteristic(device, thisWriteCharacteristic, data)
        } catch (e: Exception) {
            Log.d("[Exception#41]", e.toString())
        }
    }

    /**
     * Counts every payload received, whether it is valid or not.
     */
    private var rxCount = 0
    /**
     * Parses a payload into cValueInfo and drops it if checkValid fails. In graph mode it only
     * feeds the channel buffers and returns. Otherwise it merges the value into mValueList, one
     * row per valueType.
     */
    internal fun UpdateValueList(valueString: String) {
        rxCount = rxCount+1
        val receivedValueInfo = cValueInfo(valueString)
        if (receivedValueInfo.checkValid()) {
            val valueType = receivedValueInfo.valueType
            val value = receivedValueInfo.value
            if (isGraphActivated) {
                if (valueType.contains(VIAddress + "C1")) {
                    Log.d("[RxString]", valueString)
                    // The front is trimmed before the add, so a buffer tops out at 101 samples:
                    // 101 drops to 100 and goes back to 101.
                    if (mValueList4Channel1.size>100)
                        mValueList4Channel1.removeAt(0)
                    mValueList4Channel1.add(value.toFloat())
                }
                if (valueType.contains(VIAddress + "C2")) {
                    Log.d("[RxString]", valueString)
                    if (mValueList4Channel2.size>100)
                        mValueList4Channel2.removeAt(0)
                    mValueList4Channel2.add(value.toFloat())
                }
                // Graph mode never touches mValueList, so the list keeps its last values until
                // graphing stops.
                return
            }

            // stays true when no entry of the same type is in the list yet
            var isValueExist = true
            // A row of the same type is replaced only when its value differs. The new row is
            // marked updated and keeps the old row's check state; types not seen yet are added at
            // the end.
            for (i in 0..mValueList.size-1) {
                val mValueInfo = mValueList[i]
                val mValueType = mValueInfo.valueType
                val mValue = mValueInfo.value
                if (mValueType.equals(valueType)) {
                    if (mValue != value) {
                        if (mValueInfo.isChecked) Log.d("[Position-12] ", valueType + "/" + mValueType)
                        receivedValueInfo.IsUpdated = true
                        receivedValueInfo.isChecked = mValueInfo.isChecked
                        mValueList[i] = receivedValueInfo
                    }
                    isValueExist = false
                    break
                }
            }
            if (isValueExist) {
                mValueList.add(receivedValueInfo)
            }
            // The list is redrawn only when a "Millis" value arrives, which batches the other
            // updates into one refresh 10 ms later.
            if (valueType.equals("Millis")) {
                Log.d("[mValueList.size]", mValueList.size.toString())
                handler.postDelayed(updateValueAdapter, 10);
            }
        }
    }

    /**
     * A checked row moves to the top: checking position 3 puts that item at index 0 and shifts
     * items 0 to 2 down by one. The redraw follows 100 ms later.
     */
    override fun onPriorCheckedChanged(position: Int, isChecked: Boolean) {
        if (isChecked) {
            val value = mValueList.removeAt(position)
            mValueList.add(0, value) // add the item to position 0
        }
        handler.postDelayed(updateValueAdapter, 100);
        Log.d("[Positioin-11] ", position.toString() + "/" + mValueList[position].valueType)
    }

    /**
     * With no focused view, a fresh View is used, whose window token is null.
     */
    private fun Activity.hideKeyboard() {
        hideKeyboard(currentFocus ?: View(this))
    }

    private fun Context.hideKeyboard(view: View) {
        val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Focuses the field before asking for the soft keyboard, so the input goes to this field.
     */
    private fun EditText.showKeyboard() {
        val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        requestFocus()
        inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Reads two characters per byte, for example "0A1b" gives 10 and 27, and "AB" gives 171,
     * stored as the byte -85. A non-hex pair throws NumberFormatException, which
     * showWritePayloadDialog catches.
     */
    private fun hexToBytes(hex: String) = hex.chunked(2).map { it.uppercase(Locale.US).toInt(16).toByte() }.toByteArray()


}
