// Replacement for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls.
package com.github.mikephil.charting.components

import android.graphics.Color

class YAxis {
    var textColor = Color.BLACK
    private var labelCount = 6
    private var forceLabels = false

    /**
     * Stored only; MPAndroidChart draws these labels.
     */
    fun setLabelCount(count: Int, force: Boolean) {
        labelCount = count
        forceLabels = force
    }
}
