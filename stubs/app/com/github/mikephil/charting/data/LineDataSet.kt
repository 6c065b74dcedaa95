// Replacement for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls.
package com.github.mikephil.charting.data

import android.graphics.Color

class LineDataSet(val entries: List<Entry>, val label: String) {
    /**
     * Defaults to black, unlike MPAndroidChart.
     */
    var color = Color.BLACK
        private set

    fun setColor(color: Int) {
        this.color = color
    }
}
