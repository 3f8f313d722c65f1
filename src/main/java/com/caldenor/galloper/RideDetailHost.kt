/*
 * The ride detail screen: the ride's id on top, then one of the three ui/ride views at a time,
 * picked by tabs (accelerometer, gyroscope, grounds).
 */
package com.caldenor.galloper

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldenor.galloper.storage.GalloperDatabase
import com.caldenor.galloper.ui.ride.RideAccelerometerTab
import com.caldenor.galloper.ui.ride.RideGroundsTab
import com.caldenor.galloper.ui.ride.RideGyroscopeTab

/**
 * The tab titles. A title's index in this list is the value stored in selected, and the when below
 * shows the accelerometer view for 0, the gyroscope view for 1 and the grounds view for any other
 * index. Reordering this list without also changing the when would make a title open the wrong
 * view.
 */
private val DETAIL_TABS = listOf("Акселерометр", "Гироскоп", "Грунты")

@Composable
internal fun RideDetailHost(rideUuid: String, database: GalloperDatabase) {
    // rememberSaveable keeps the chosen tab index across activity recreation, such as rotation. It
    // starts at 0, so the first title and the accelerometer view are shown first.
    var selected by rememberSaveable { mutableIntStateOf(0) }

    Column(modifier = Modifier.fillMaxSize().padding(12.dp)) {
        Text(rideUuid, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        TabRow(selectedTabIndex = selected) {
            DETAIL_TABS.forEachIndexed { index, title ->
                Tab(selected = selected == index, onClick = { selected = index }, text = { Text(title) })
            }
        }
        // This one padding modifier goes to whichever view is shown, keeping it 12 dp below the
        // tab row.
        val content = Modifier.padding(top = 12.dp)
        // Only the selected view is composed, so switching tabs removes the previous view from the
        // composition.
        when (selected) {
            0 -> RideAccelerometerTab(rideUuid, database, content)
            1 -> RideGyroscopeTab(rideUuid, database, content)
            else -> RideGroundsTab(rideUuid, database, content)
        }
    }
}
