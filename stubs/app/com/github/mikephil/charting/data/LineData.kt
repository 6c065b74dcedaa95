// Replacement for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls.
package com.github.mikephil.charting.data

class LineData(dataSet: LineDataSet?) {
    val dataSets = listOfNotNull(dataSet)
}
