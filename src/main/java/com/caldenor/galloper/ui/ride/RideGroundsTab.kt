/*
 * Shows a ride's ground-surface history by observing the ride and its ground-change records as
 * database flows, then drawing a colour strip scaled to the ride's duration and a log row for each
 * change. Each segment runs from one change's timestamp to the next change's timestamp, in list
 * order. The last segment runs to the ride's duration. Colour and label come from matching the
 * stored integer against GroundType ordinals.
 */
package com.caldenor.galloper.ui.ride

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldenor.galloper.models.GroundType
import com.caldenor.galloper.storage.GalloperDatabase
import com.caldenor.galloper.storage.entities.GroundChangeEntity
import java.util.Locale

@Composable
fun RideGroundsTab(
    rideUuid: String,
    database: GalloperDatabase,
    modifier: Modifier = Modifier,
) {
    // Until the flows emit, the ride is null and the change list is empty, so the first frames
    // show only the no-data message.
    val ride by database.rideDao().getRideFlow(rideUuid).collectAsState(initial = null)
    val changes by database.groundChangeDao().getForRideFlow(rideUuid).collectAsState(initial = emptyList<GroundChangeEntity>())

    // While the ride is not loaded, duration is 0, so the strip draws nothing and the last segment
    // ends at 0.
    val duration = ride?.durationSec ?: 0.0

    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (changes.isEmpty()) {
            Text("Нет данных по грунтам", fontSize = 14.sp)
            // Column is inline, so this returns from RideGroundsTab itself and skips the headings,
            // strip and log when there are no changes.
            return
        }

        Text("Грунты за заезд", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))

        // Цветная полоса по всей ширине: каждый участок окрашен цветом своего грунта
        val drawBars: DrawScope.() -> Unit = remember(duration, changes) {
            {
                // The drawing lambda is remembered on duration and changes, so it is rebuilt only
                // when they change. The zero check keeps pxPerSec from dividing by zero.
                if (duration > 0) {
                    // For example, a 300 px strip and a 600 s ride give 0.5 px/s, so a segment
                    // from 120 s to 240 s is drawn at x=60 with w=60.
                    val pxPerSec = size.width / duration.toFloat()
                    for (i in changes.indices) {
                        val start = changes[i].timestamp
                        // The last change has no successor, so its segment is closed at the ride's
                        // total duration.
                        val end = if (i + 1 < changes.size) changes[i + 1].timestamp else duration
                        val x = (start * pxPerSec).toFloat()
                        // The minimum of 0.5 px keeps very short, zero-length or reversed segments
                        // visible, and stops negative widths.
                        val w = ((end - start) * pxPerSec).toFloat().coerceAtLeast(0.5f)
                        drawRect(color = groundColor(changes[i].groundType), topLeft = Offset(x, 0f), size = Size(w, size.height))
                    }
                }
            }
        }
        Canvas(modifier = Modifier.fillMaxWidth().height(24.dp), onDraw = drawBars)
        Spacer(Modifier.height(16.dp))

        Text("Журнал смен", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        changes.forEachIndexed { i, ch ->
            val start = ch.timestamp
            val end = if (i + 1 < changes.size) changes[i + 1].timestamp else duration
            // A negative span, from a timestamp past the duration or out of order, is shown as 0
            // s.
            val dur = (end - start).coerceAtLeast(0.0)
            // Текст выровнен по верху строки
            Row(modifier = Modifier.fillMaxWidth().background(Color(0xFF1E1E1E), RoundedCornerShape(4.dp)).padding(8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(groundName(ch.groundType), color = groundColor(ch.groundType), fontSize = 13.sp)
                // "%.0f" rounds to whole seconds, so 59.6 s prints as 60.
                Text("${formatTime(start)} → ${formatTime(end)}  (${String.format(Locale.US, "%.0f", dur)} с)", color = Color.White, fontSize = 12.sp)
            }
            Spacer(Modifier.height(2.dp))
        }
    }
}

private fun formatTime(sec: Double): String {
    // The value is truncated to whole seconds before splitting into minutes and zero-padded
    // seconds, so 125.9 prints as "2:05".
    val m = sec.toInt() / 60; val s = sec.toInt() % 60; return String.format("%d:%02d", m, s)
}

/**
 * Stored values are matched by enum ordinal, so reordering GroundType constants changes the colour
 * of existing records. Unknown values fall back to dark grey.
 */
private fun groundColor(type: Int): Color = when (type) {
    GroundType.NOT_SET.ordinal -> Color(0xFF9E9E9E)
    GroundType.SAND.ordinal -> Color(0xFFFBC02D)
    GroundType.HARD_EARTH.ordinal -> Color(0xFF8D6E63)
    GroundType.GRASS.ordinal -> Color(0xFF43A047)
    GroundType.GRAVEL.ordinal -> Color(0xFFA1887F)
    GroundType.ASPHALT.ordinal -> Color(0xFF546E7A)
    GroundType.MOUNTAIN_TRAIL.ordinal -> Color(0xFF5D4037)
    GroundType.SNOW.ordinal -> Color(0xFFE0F7FA)
    else -> Color(0xFF333333)
}

/**
 * Labels use the same ordinal matching as the colours, and any unknown value shows "?".
 */
private fun groundName(type: Int): String = when (type) {
    GroundType.NOT_SET.ordinal -> "Не указан"
    GroundType.SAND.ordinal -> "Песок"
    GroundType.HARD_EARTH.ordinal -> "Дёрн"
    GroundType.GRASS.ordinal -> "Трава"
    GroundType.GRAVEL.ordinal -> "Щебень"
    GroundType.ASPHALT.ordinal -> "Асфальт"
    GroundType.MOUNTAIN_TRAIL.ordinal -> "Горы"
    GroundType.SNOW.ordinal -> "Снег"
    else -> "?"
}
