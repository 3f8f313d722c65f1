/*
 * Loads one ride's gyroscope samples from the database off the main thread, thins them to roughly
 * a fixed count, and draws them as three coloured axis lines with a legend and a point count. A
 * LaunchedEffect keyed on the ride fills two remembered states, values and isLoading, and the
 * Column recomposes from them. It shows a loading text first, a no-data text when the list is
 * empty, and the chart otherwise. Any error while loading ends in an empty list, so it shows as no
 * data.
 */
package com.caldenor.galloper.ui.ride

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

@Composable
fun RideGyroscopeTab(
    rideUuid: String,
    database: GalloperDatabase,
    modifier: Modifier = Modifier,
) {
    // Kept across recompositions and replaced as a whole when a load finishes.
    var values by remember { mutableStateOf<List<MotionValueEntity>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }

    // A new rideUuid cancels the running load and starts another, but a different database
    // instance alone does not restart it.
    LaunchedEffect(rideUuid) {
        // Reset so that switching rides shows the loading text again instead of the previous
        // ride's chart.
        isLoading = true
        values = withContext(Dispatchers.IO) {
            try {
                val dao = database.motionValueDao()
                val count = dao.countForRide(rideUuid)
                // An empty ride skips the downsampled query entirely.
                if (count == 0) emptyList()
                else {
                    // Take every nth row so the chart gets about TARGET_POINTS samples
                    val nth = maxOf(1, count / TARGET_POINTS)
                    // Integer division sets the step. For example, 2,000 rows give nth 2, or about
                    // 1,000 points, and 500 rows give 0, which is raised to 1 so every row is
                    // kept.
                    dao.getForRideDownsampled(rideUuid, nth)
                }
            } catch (e: Throwable) {
                // An error from either query ends up here as an empty list.
                emptyList()
            }
        }
        // Cleared only after values is assigned, so the chart never renders from the stale list.
        isLoading = false
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // isLoading is checked first, so the empty initial list is not shown as no data while
        // loading.
        when {
            isLoading -> Text("Загрузка…", fontSize = 14.sp)
            values.isEmpty() -> Text(stringResource(R.string.detail_no_data), fontSize = 14.sp)
            else -> {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // These colors must stay in step with color1, color2 and color3 below so the
                    // legend matches the lines.
                    Legend("X", Color(0xFFEF5350))
                    Legend("Y", Color(0xFF66BB6A))
                    Legend("Z", Color(0xFF42A5F5))
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    "Угловая скорость, рад/с",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(4.dp))
                // gx, gy and gz go in the same order as the X, Y, Z legend and color1 to color3.
                ThreeAxisChart(
                    values = values,
                    selector1 = { it.gx },
                    selector2 = { it.gy },
                    selector3 = { it.gz },
                    color1 = Color(0xFFEF5350),
                    color2 = Color(0xFF66BB6A),
                    color3 = Color(0xFF42A5F5),
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    "Точек на графике: ${values.size}",
                    color = Color(0xFFAAAAAA),
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * This is a target, not a cap. For example, 1,599 rows give nth 1, so all 1,599 points are drawn.
 */
private const val TARGET_POINTS = 800
