/*
 * Shows a modal help dialog that explains the app's sensors, pre-ride settings and usage tips.
 * HelpDialog builds an AlertDialog whose body is a Column of fixed text. Two private helpers,
 * Section and Sensor, give headings and name/description entries a consistent style. The one
 * onDismiss callback serves as both the confirm action and the dismiss request, so pressing "Got
 * it" or dismissing the dialog both call it. The caller decides whether the dialog is shown.
 */
package com.caldenor.galloper.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Help overlay explaining the app. */
@Composable
fun HelpDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Got it") }
        },
        title = { Text("CaldeNor") },
        text = {
            Column {
                // The intro paragraph has 8dp of bottom padding so it sits apart from the first
                // heading.
                Text(
                    "CaldeNor records how your horse moves, sees, and feels, " +
                    "then turns that data into a Health Score after your ride.",
                    fontSize = 12.sp,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                Section("Sensors")
                Sensor("Phone IMU", "Records acceleration, jerk (sharp jolts), " +
                    "and heart rate to quantify impact and fitness.")
                Sensor("Eye camera", "Tracks blink rate and pupil size for fatigue " +
                    "detection. Point it toward the horse's eyes.")
                Sensor("Ear accelerometers (BLE)", "Tilt angle and head swing from " +
                    "tags on each ear.")
                Sensor("GPS", "Enabled automatically; powers geofenced score updates.")

                Section("Before each ride")
                // mapOf keeps insertion order, so the entries render as Breed, Level, Ground; a
                // repeated key would collapse into one row.
                mapOf(
                    "Breed"  to "Changes the normal heart-rate ceiling used in scoring.",
                    "Level"  to "1 = beginner (gentler scoring). 5 = expert.",
                    "Ground" to "1 = firm, 5 = soft. Used for impact calibration.",
                ).forEach { (k, v) ->
                    Row(modifier = Modifier.padding(vertical = 2.dp)) {
                        // The trailing space after the colon separates the bold label from its
                        // value in the Row.
                        Text("$k: ", fontWeight = FontWeight.Bold, fontSize = 11.sp)
                        Text("$v", fontSize = 11.sp)
                    }
                }

                Section("Tips")
                // Each tip string carries its own leading bullet character, since no list styling
                // is applied.
                listOf(
                    "· Pair ear tags before riding (Sensors button)",
                    "· Confirm metadata before hitting Start Ride",
                    "· Sync rides to the server after each session (Cloud button)",
                    "· Overnight syncs recalibrate your Health Score",
                ).forEach { Text(it, fontSize = 11.sp) }
            }
        }
    )
}

/** Bold heading for a group of help entries. */
@Composable
private fun Section(title: String) {
    // At 14sp bold, headings stand out from the 11–12sp body text.
    Text(
        title,
        modifier = Modifier.padding(bottom = 4.dp),
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** One sensor entry: its name in bold above a short description. */
@Composable
private fun Sensor(name: String, description: String) {
    // The 6dp bottom padding keeps consecutive sensor entries visually apart.
    Column(modifier = Modifier.padding(bottom = 6.dp)) {
        Text(name, fontWeight = FontWeight.Bold, fontSize = 12.sp)
        Text(description, fontSize = 11.sp)
    }
}
