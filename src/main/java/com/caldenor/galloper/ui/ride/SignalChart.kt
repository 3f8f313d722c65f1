/*
 * Renders motion samples as a three-channel line chart. Each selector's values are downsampled,
 * and one min and max across all three channels sets a shared vertical scale. Each channel is then
 * drawn as a polyline across the full canvas width.
 */
package com.caldenor.galloper.ui.ride

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.caldenor.galloper.storage.entities.MotionValueEntity

/**
 * Line chart drawing three channels on a shared vertical scale, with a zero line when it is in range.
 * Each channel is downsampled to at most 800 points to keep performance reasonable.
 */
@Composable
fun ThreeAxisChart(
    values: List<MotionValueEntity>,
    selector1: (MotionValueEntity) -> Double,
    selector2: (MotionValueEntity) -> Double,
    selector3: (MotionValueEntity) -> Double,
    color1: Color, color2: Color, color3: Color,
    modifier: Modifier = Modifier,
) {
    // Each channel is cached and recomputed only when the values list changes.
    val ds1 = remember(values) { downsample(values, selector1, 800) }
    val ds2 = remember(values) { downsample(values, selector2, 800) }
    val ds3 = remember(values) { downsample(values, selector3, 800) }
    val allMin = remember(ds1, ds2, ds3) {
        // An empty channel contributes 0.0, which pulls zero into the shared range.
        minOf(ds1.minOrNull() ?: 0.0, ds2.minOrNull() ?: 0.0, ds3.minOrNull() ?: 0.0)
    }
    val allMax = remember(ds1, ds2, ds3) {
        maxOf(ds1.maxOrNull() ?: 0.0, ds2.maxOrNull() ?: 0.0, ds3.maxOrNull() ?: 0.0)
    }
    // The floor avoids division by zero when every value is equal. For example, if all values are
    // 2.0, the span becomes 0.001, the normalised values are 0, and the lines sit on the bottom
    // edge.
    val span = (allMax - allMin).coerceAtLeast(0.001)

    Canvas(modifier = modifier.fillMaxWidth().height(160.dp)) {
        // This maps value 0 to a pixel row. For example, with min -2 and max 6 the span is 8, the
        // normalised value is 0.25, and zeroY is 0.75 of the height.
        val zeroY = ((0.0 - allMin) / span).toFloat().let { size.height * (1f - it) }
        if (zeroY in 0f..size.height) {
            drawLine(
                Color(0xFF555555),
                start = Offset(0f, zeroY),
                end = Offset(size.width, zeroY),
                strokeWidth = 1f
            )
        }
        drawChannel(ds1, color1, allMin, span)
        drawChannel(ds2, color2, allMin, span)
        drawChannel(ds3, color3, allMin, span)
    }
}

private fun downsample(
    samples: List<MotionValueEntity>,
    selector: (MotionValueEntity) -> Double,
    maxPoints: Int,
): DoubleArray {
    if (samples.isEmpty()) return DoubleArray(0)
    if (samples.size <= maxPoints) {
        return DoubleArray(samples.size) { selector(samples[it]) }
    }
    // Samples are picked by index rather than averaged. For example, 2000 samples give a step of
    // 2.5, so the indices taken are 0, 2, 5, 7 and so on, ending at 1997.
    val step = samples.size.toDouble() / maxPoints
    val out = DoubleArray(maxPoints)
    for (i in 0 until maxPoints) {
        val src = (i * step).toInt().coerceIn(0, samples.size - 1)
        out[i] = selector(samples[src])
    }
    return out
}

private fun DrawScope.drawChannel(
    values: DoubleArray, color: Color, allMin: Double, span: Double
) {
    // A single point draws no line and would make xStep divide by zero.
    if (values.size < 2) return
    val path = Path()
    val xStep = size.width / (values.size - 1)
    for (i in values.indices) {
        val x = i * xStep
        val norm = ((values[i] - allMin) / span).toFloat()
        // Canvas y grows downward, so the value is inverted.
        val y = size.height * (1f - norm)
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    drawPath(path, color, style = Stroke(width = 1.5f))
}
