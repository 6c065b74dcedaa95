// Replacement for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls.
package com.github.mikephil.charting.formatter

/** Labels the axis positions 0, 1, 2, ... with the given texts. */
class IndexAxisValueFormatter(val labels: Collection<String>)
