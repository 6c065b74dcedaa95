// Replacement for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls.
// It draws each data set's entries as a line in the set's colour, scaled to fill the view.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineData

class LineChart(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    val xAxis = XAxis()
    val axisLeft = YAxis()
    private var data: LineData? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }

    fun setData(data: LineData) {
        this.data = data
    }

    /**
     * Draws only the lines, scaled to the view; the axes' settings are never read and no axes,
     * labels, grid or legend appear, unlike MPAndroidChart.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val dataSets = data?.dataSets ?: return
        val entries = dataSets.flatMap { it.entries }
        if (entries.isEmpty()) return
        val minX = entries.minOf { it.x }
        val minY = entries.minOf { it.y }
        val scaleX = width / ((entries.maxOf { it.x } - minX).takeIf { it > 0f } ?: 1f)
        val scaleY = height / ((entries.maxOf { it.y } - minY).takeIf { it > 0f } ?: 1f)
        for (dataSet in dataSets) {
            val path = Path()
            dataSet.entries.forEachIndexed { i, entry ->
                val x = (entry.x - minX) * scaleX
                val y = height - (entry.y - minY) * scaleY
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            paint.color = dataSet.color
            canvas.drawPath(path, paint)
        }
    }
}
