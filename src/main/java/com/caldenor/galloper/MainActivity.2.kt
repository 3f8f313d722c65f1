/*
 * Builds the Compose screens for editing ride settings and for browsing completed rides.
 * SettingsPanel reads its starting values from SettingsStore once and keeps them in remembered
 * state. Every user change updates that state, writes it back to the store, and for voice and
 * input source also tells the caller. BreedSelector and InputSourceSelector are dropdown fields
 * that keep only their own open/closed flag and pass each choice upward. RideList observes
 * database flows for completed rides and for each ride's ground changes, redraws when they emit,
 * and hands open, upload and delete actions to the caller by ride id.
 */
package com.caldenor.galloper

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldenor.galloper.data.SettingsStore
import com.caldenor.galloper.storage.GalloperDatabase

/**
 * Shows `selected` exactly as the caller passes it, so the text changes only if `onSelect` leads
 * the caller to pass a new value; the value need not be one of `breeds`.
 */
@Composable
private fun BreedSelector(
    breeds: Array<String>,
    selected: String,
    enabled: Boolean,
    onSelect: (String) -> Unit
) {
    // Remembered so the menu stays open across recompositions; it is cleared by a dismiss or by
    // picking an item.
    var expanded by remember { mutableStateOf(false) }
    val onBg = MaterialTheme.colorScheme.onBackground
    val outline = MaterialTheme.colorScheme.outline
    val surfaceVariant = MaterialTheme.colorScheme.surfaceVariant
    
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(surfaceVariant, RoundedCornerShape(8.dp))
            .border(1.dp, outline, RoundedCornerShape(8.dp))
            .clickable(enabled = enabled) { expanded = true }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the label all the width left in the row, which pushes the arrow to
            // the far end.
            Text(
                text = selected,
                modifier = Modifier.weight(1f),
                color = onBg,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium
            )
            
            Text(
                text = "▼",
                color = onBg,
                fontSize = 12.sp
            )
        }
        
        // The menu is placed inside the Box, so it opens anchored to this field; a tap outside it
        // runs onDismissRequest.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // Makes one item per array entry, in array order; an empty array opens an empty menu.
            breeds.forEach { breed ->
                DropdownMenuItem(
                    text = { 
                        Text(breed, fontSize = 14.sp)
                    },
                    onClick = {
                        onSelect(breed)
                        expanded = false
                    }
                )
            }
        }
    }
}

/**
 * Works with two fixed keys, "builtin" and "headset"; it shows a localized label but always
 * reports the key.
 */
@Composable
private fun InputSourceSelector(
    current: String,
    enabled: Boolean,
    onChange: (String) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    // Any value other than "headset", including an empty or unknown string, is shown with the
    // built-in label.
    val label = when (current) {
        "headset" -> stringResource(R.string.input_source_headset)
        else -> stringResource(R.string.input_source_builtin)
    }
    
    val outline = MaterialTheme.colorScheme.outline
    val surfaceVariant = MaterialTheme.colorScheme.surfaceVariant
    val primary = MaterialTheme.colorScheme.primary
    
    Box(
        modifier = Modifier
            .background(surfaceVariant, RoundedCornerShape(6.dp))
            .border(1.dp, outline, RoundedCornerShape(6.dp))
            .clickable(enabled = enabled) { expanded = true }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                color = primary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
            
            Spacer(Modifier.width(6.dp))
            
            Text(
                text = "▼",
                color = primary,
                fontSize = 10.sp
            )
        }
        
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // Choosing the option that is already current still calls onChange.
            DropdownMenuItem(
                text = { 
                    Text(
                        stringResource(R.string.input_source_builtin),
                        fontSize = 14.sp
                    )
                },
                onClick = {
                    onChange("builtin")
                    expanded = false
                }
            )
            
            DropdownMenuItem(
                text = { 
                    Text(
                        stringResource(R.string.input_source_headset),
                        fontSize = 14.sp
                    )
                },
                onClick = {
                    onChange("headset")
                    expanded = false
                }
            )
        }
    }
}

/**
 * Shows completed rides from the database with per-ride actions; each callback gets only the
 * ride's id.
 */
@Composable
internal fun RideList(
    database: GalloperDatabase,
    onOpen: (String) -> Unit,
    onUpload: (String) -> Unit,
    onDelete: (String) -> Unit
) {
    // The initial empty list means the first frame shows the empty message until the flow delivers
    // its first result.
    val rideList = database.rideDao().getAllCompletedRidesFlow().collectAsState(initial = emptyList())
    
    if (rideList.value.isEmpty()) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(R.string.rides_empty),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    } else {
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keying by ride id keeps each row's remembered `showChanges` attached to its ride
            // when the list changes order; Compose's lazy lists reject duplicate keys, so ids must
            // be unique. Each row also collects its own ground-change flow, which starts as empty.
            items(rideList.value, key = { it.id }) { ride ->
                val groundChanges by database.groundChangeDao()
                    .getChangesForRideFlow(ride.id)
                    .collectAsState(initial = emptyList())
                // Toggles the list of ground changes recorded for this ride
                var showChanges by remember { mutableStateOf(false) }
                
                // Tapping anywhere on the card opens the ride, except on the inner buttons, which
                // handle their own clicks.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp))
                        .clickable { onOpen(ride.id) }
                        .padding(12.dp)
                ) {
                    Text(
                        text = ride.id,
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium
                    )
                    
                    // The toggle button and the change list appear only after the ride's flow has
                    // delivered at least one change.
                    if (groundChanges.isNotEmpty()) {
                        TextButton(onClick = { showChanges = !showChanges }) {
                            // The button text is only the count; for example, three recorded
                            // changes show "3".
                            Text("${groundChanges.size}", fontSize = 13.sp)
                        }
                        if (showChanges) {
                            // Each change is shown through its toString, one Text per change, in
                            // the order the flow delivers them.
                            groundChanges.forEach { change ->
                                Text(
                                    text = change.toString(),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 13.sp
                                )
                            }
                        }
                    }
                    
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        TextButton(onClick = { onUpload(ride.id) }) {
                            Text("↑")
                        }
                        TextButton(onClick = { onDelete(ride.id) }) {
                            Text("✕")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Reads the store only when first composed; later writes to the store from elsewhere do not show
 * here while this composable stays in composition. Each handler updates local state first and then
 * the store.
 */
@Composable
internal fun SettingsPanel(
    store: SettingsStore,
    enabled: Boolean,
    onCheckMic: () -> Unit,
    onVoiceToggle: (Boolean) -> Unit,
    onInputSourceChange: (String) -> Unit
) {
    val context = LocalContext.current
    // Remembered with no keys, so the resource array is read once per composition instance.
    val breeds = remember { context.resources.getStringArray(R.array.breeds_array) }
    val onBg = MaterialTheme.colorScheme.onBackground
    val onSurfaceVar = MaterialTheme.colorScheme.onSurfaceVariant
    val primary = MaterialTheme.colorScheme.primary
    
    // Each setting is copied from the store into local state so the UI can update at once without
    // reading the store again.
    var selectedBreed by remember { mutableStateOf(store.lastBreed) }
    var riderLevel by remember { mutableIntStateOf(store.lastRiderLevel) }
    var voiceEnabled by remember { mutableStateOf(store.isVoiceEnabled) }
    var inputSource by remember { mutableStateOf(store.inputSource) }
    
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.label_breed),
            color = onBg,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        
        Spacer(Modifier.height(6.dp))
        
        // The new breed goes into both local state and the store, so it shows immediately and is
        // kept for next time.
        BreedSelector(
            breeds = breeds,
            selected = selectedBreed,
            enabled = enabled,
            onSelect = { breed ->
                selectedBreed = breed
                store.lastBreed = breed
            }
        )
        
        Spacer(Modifier.height(16.dp))
        
        Text(
            text = stringResource(R.string.label_rider_level),
            color = onBg,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        
        Text(
            text = "Значение: $riderLevel",
            color = onSurfaceVar,
            fontSize = 13.sp
        )
        
        // With a 0..10 range and 9 steps the slider has 11 stops, one unit apart: 9 stops between
        // the ends plus the two ends (0, 1, …, 10), so `toInt()` on a snapped value gives whole
        // levels.
        Slider(
            value = riderLevel.toFloat(),
            onValueChange = { newValue ->
                if (enabled) {
                    riderLevel = newValue.toInt()
                    // Written after the local update, so the store receives the same truncated
                    // whole number that is shown.
                    store.lastRiderLevel = riderLevel
                }
            },
            enabled = enabled,
            valueRange = 0f..10f,
            steps = 9
        )
        
        Spacer(Modifier.height(16.dp))
        
        Text(
            text = stringResource(R.string.label_voice_enabled),
            color = onBg,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The store is updated before onVoiceToggle runs, so the callback sees the new value
            // already saved.
            Checkbox(
                checked = voiceEnabled,
                onCheckedChange = { checked ->
                    voiceEnabled = checked
                    store.isVoiceEnabled = checked
                    onVoiceToggle(checked)
                },
                enabled = enabled
            )
            
            // The status text and its color each switch between two fixed values according to
            // `voiceEnabled`.
            Text(
                text = if (voiceEnabled) "Включено" else "Выключено",
                color = if (voiceEnabled) Color(0xFF2E7D32) else Color(0xFFC62828),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
        }
        
        // The input-source row is shown only while voice is on; `inputSource` keeps its value
        // while the row is hidden.
        if (voiceEnabled) {
            Spacer(Modifier.height(8.dp))
            
            Text(
                text = stringResource(R.string.label_input_source),
                color = onBg,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            
            Spacer(Modifier.height(6.dp))
            
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Same order as the checkbox: local state, then store, then the caller's callback.
                InputSourceSelector(
                    current = inputSource,
                    enabled = enabled,
                    onChange = { newSource ->
                        inputSource = newSource
                        store.inputSource = newSource
                        onInputSourceChange(newSource)
                    }
                )
                
                // onCheckMic is passed straight through, and the button is disabled along with the
                // rest of the panel.
                TextButton(
                    onClick = onCheckMic,
                    enabled = enabled
                ) {
                    Text(
                        text = stringResource(R.string.btn_check_mic),
                        color = primary,
                        fontSize = 14.sp
                    )
                }
            }
        }
    }
}
