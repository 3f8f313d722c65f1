/*
 * Loads one ride's motion samples off the main thread and draws their X, Y and Z acceleration on
 * one chart, with a color legend and a point count. Two remembered states, the sample list and a
 * loading flag, are filled by an effect keyed on the ride id. The column then shows a loading
 * text, a no-data message, or the legend, chart and count.
 */
package com.caldenor.galloper.ui.ride

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldenor.galloper.R
import com.caldenor.galloper.storage.GalloperDatabase
import com.caldenor.galloper.storage.entities.MotionValueEntity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Divisor for the downsampling step, so larger rides get a larger step.
 */
private const val TARGET_POINTS = 800

@Composable
fun RideAccelerometerTab(
    rideUuid: String,
    database: GalloperDatabase,
    modifier: Modifier = Modifier,
) {
    // load entities (downsampled); any failure yields an empty list
    var values by remember { mutableStateOf<List<MotionValueEntity>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }

    // Keyed on rideUuid, so opening another ride restarts the load; setting isLoading first hides
    // the previous ride's list until the new one arrives.
    LaunchedEffect(rideUuid) {
        isLoading = true
        values = withContext(Dispatchers.IO) {
            try {
                val dao = database.motionValueDao()
                val total = dao.countForRide(rideUuid)
                if (total == 0) {
                    emptyList()
                } else {
                    // Integer division. For example, 2000 rows gives step 2, while 500 rows gives
                    // 0, which is raised to 1 so the query never gets a zero step.
                    val step = (total / TARGET_POINTS).coerceAtLeast(1)
                    dao.getForRideDownsampled(rideUuid, step)
                }
            } catch (_: Throwable) { emptyList() }
        }
        isLoading = false
    }

    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (isLoading) {
            Text("Загрузка…", fontSize = 14.sp)
            // Column is inline, so this returns from RideAccelerometerTab itself and nothing below
            // is emitted while loading.
            return
        }

        if (values.isEmpty()) {
            Text(stringResource(R.string.detail_no_data), fontSize = 14.sp)
            return
        }

        // Legend
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Legend("X", Color(0xFFEF5350))
            Legend("Y", Color(0xFF66BB6A))
            Legend("Z", Color(0xFF42A5F5))
        }

        Spacer(Modifier.height(6.dp))

        // Single accel chart
        Text("Ускорение, м/с²", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        // The line colors match the legend entries above, and each lambda selects one axis from a
        // sample.
        ThreeAxisChart(values, { it.ax }, { it.ay }, { it.az }, Color(0xFFEF5350), Color(0xFF66BB6A), Color(0xFF42A5F5))

        Spacer(Modifier.height(12.dp))

        Text("Точек на графике: ${values.size}", color = Color(0xFFAAAAAA), fontSize = 12.sp)
    }
}

@Composable
fun Legend(label: String, color: Color) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        // The swatch is 3% of the available width and 12 dp tall.
        Canvas(modifier = Modifier.height(12.dp).fillMaxWidth(0.03f)) { drawRect(color = color) }
        Spacer(modifier = Modifier.height(0.dp))
        Text(text = " $label", color = color, fontSize = 12.sp)
    }
}
