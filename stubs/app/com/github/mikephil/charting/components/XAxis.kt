// Replacement for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls.
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter

class XAxis {
    enum class XAxisPosition { BOTTOM }

    var valueFormatter: IndexAxisValueFormatter? = null
    var position = XAxisPosition.BOTTOM
    var textSize = 10f
    var labelCount = 6
    private var drawGridLines = true

    /**
     * Stored only; MPAndroidChart uses it for grid lines.
     */
    fun setDrawGridLines(enabled: Boolean) {
        drawGridLines = enabled
    }
}
