package com.caldenor.galloper

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.caldenor.galloper.data.SettingsStore
import com.caldenor.galloper.models.GaitType
import com.caldenor.galloper.network.sync.ExportRideWorker
import com.caldenor.galloper.services.SensorService
import com.caldenor.galloper.storage.GalloperDatabase
import com.caldenor.galloper.ui.components.ActiveRidePanel
import com.caldenor.galloper.ui.components.HelpDialog
import com.caldenor.galloper.ui.theme.GalloperTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import java.util.UUID

/**
 * Activity Principal (Full Compose UI)
 *
 * Layout: settings fijo arriba, lista/panel de la salida en el centro, botón de inicio/parada abajo.
 */
class MainActivity : ComponentActivity() {
    
    /**
     * Lazy so applicationContext is only read on first use, after the activity is attached, not
     * while the property is being constructed.
     */
    private val database by lazy { GalloperDatabase.getDatabase(applicationContext) }
    private val settings by lazy { SettingsStore(applicationContext) }
    
    /**
     * Holds a GaitType ordinal, or -1 when no gait has been chosen yet in the current ride.
     * cycleGait treats -1 as "no previous gait".
     */
    private val currentGaitOrdinalState = mutableIntStateOf(-1)
    private var currentRideUuid = ""
    
    /**
     * Mirrors the Compose isRecording state so that code outside the composition can read it. That
     * code is dispatchKeyEvent and the send* guards. Volatile because the polling coroutine and
     * the key dispatch both touch it.
     */
    @Volatile var isRideActive = false
    
    // Detección física de botones (Volume Up/Down)
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Volume keys are captured only during a ride and only on ACTION_DOWN. Any other key, and
        // volume keys with no ride, go to the default handling.
        if (isRideActive && event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_VOLUME_UP -> {
                    cycleGait(1)
                    return true
                }
                KeyEvent.KEYCODE_VOLUME_DOWN -> {
                    cycleGait(-1)
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }
    
    /**
     * The permission result is ignored. The app keeps running when a permission is denied, so
     * anything that needs one must check it again itself.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        requestPermissionsIfNeeded()
        
        setContent {
            // The initial value comes from the persisted flag, so a ride already running in the
            // service shows as active when the activity is recreated.
            var isRecording by remember { mutableStateOf(settings.isRideActive()) }
            // Reassigned on every recomposition, which keeps the field in step with the Compose
            // state.
            isRideActive = isRecording
            
            val view = LocalView.current
            LaunchedEffect(isRecording) {
                view.keepScreenOn = isRecording
            }
            
            var showHelp by remember { mutableStateOf(false) }
            var showShutdownConfirm by remember { mutableStateOf(false) }
            
            // Suelo actual, compartido entre el panel activo y los comandos al servicio
            val currentGroundOrdinalState = remember { mutableIntStateOf(settings.getLastGround()) }
            val currentGaitOrdinal = currentGaitOrdinalState.intValue

// Contador de muestras para el panel activo — se actualiza por sondeo cada 1000 ms
            val pollIntervalMs = 1000L
            val totalSamplesState = remember { mutableIntStateOf(0) }

// settings.isRideActive is the only source of truth for the ride state. Start and stop just send
// intents, and the UI flips on the next poll, up to 1000 ms later. Until then, isRideActive still
// holds the old value, so gait and ground commands are dropped by their guards.
LaunchedEffect(Unit) {
                while (true) {
                    val rideNow = settings.isRideActive()
                    if (rideNow != isRecording) {
                        isRecording = rideNow
                        isRideActive = rideNow
                    }
                    if (rideNow) {
                        // The sample count is only read while a ride is active. Otherwise it is
                        // forced to 0 so the panel does not show a stale total.
                        totalSamplesState.intValue = settings.getActiveSampleCount()
                    } else {
                        totalSamplesState.intValue = 0
                    }
                    delay(pollIntervalMs)
                }
            }
            
            GalloperTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Layout principal fijo: settings arriba + contenido en el centro + botón fijo
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(12.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // 1. Panel de settings — FIJO arriba
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = stringResource(R.string.settings_title),
                                modifier = Modifier.weight(1f),
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold
                            )
                            IconButton(onClick = { showHelp = true }) {
                                Icon(Icons.Default.MoreVert, contentDescription = null)
                            }
                            IconButton(onClick = { showShutdownConfirm = true }) {
                                Icon(Icons.Default.Close, contentDescription = null)
                            }
                        }
                        
                        Spacer(modifier = Modifier.height(8.dp))
                        
                        // Settings are locked while recording, so source, voice and mic changes
                        // only happen between rides.
                        SettingsPanel(
                            store = settings,
                            enabled = !isRecording,
                            onCheckMic = { sendCheckMicCommand() },
                            onVoiceToggle = { enabled -> sendVoiceToggle(enabled) },
                            onInputSourceChange = { source -> sendInputSource(source) }
                        )
                        
                        Spacer(modifier = Modifier.height(12.dp))
                        
                        // 2. Contenido principal — ocupa el espacio restante entre settings y botón
                        Box(
                            modifier = Modifier.weight(1f),
                            contentAlignment = Alignment.TopStart
                        ) {
                            if (isRecording) {
                                ActiveRidePanel(
                                    currentGroundOrdinal = currentGroundOrdinalState.intValue,
                                    currentGaitOrdinal = currentGaitOrdinal,
                                    // 50 muestras por segundo
                                    durationSec = totalSamplesState.intValue / 50,
                                    sampleCount = totalSamplesState.intValue,
                                    onGroundSelected = { ground ->
                                        currentGroundOrdinalState.intValue = ground
                                        settings.setLastGround(ground)
                                        sendGroundSet(ground)
                                    },
                                    onGaitSelected = { gait ->
                                        currentGaitOrdinalState.intValue = gait
                                        sendGaitMark(gait)
                                    }
                                )
                            } else {
                                // Lista de salidas guardadas, solo cuando no hay una salida activa
                                    RideList(
                                        database = database,
                                        onOpen = { uuid -> openRideDetail(uuid) },
                                        onUpload = { uuid -> enqueueUpload(uuid) },
                                        onDelete = { uuid -> deleteRide(uuid) }
                                    )
                            }
                        }
                        
                        Spacer(modifier = Modifier.height(12.dp))
                        
                        // 3. Botón principal start/stop — FIJO abajo, nunca desaparece
                        Button(
                            onClick = {
                                if (isRecording) {
                                    stopRide()
                                } else {
                                    val breed = settings.getLastBreed()
                                    val riderLevel = settings.getLastRiderLevel()
                                    val ground = settings.getLastGround()
                                    
                                    // A fresh UUID per ride. The same id later keys the database
                                    // row, the upload and the "<uuid>.json.gz" export file.
                                    currentRideUuid = UUID.randomUUID().toString()
                                    currentGroundOrdinalState.intValue = ground
                                    // The gait is reset for the new ride, so the first volume
                                    // press picks WALK (up) or STAND (down) instead of continuing
                                    // from the last ride.
                                    currentGaitOrdinalState.intValue = -1
                                    
                                    // Sends only the intent, and isRecording changes when the poll
                                    // sees the service's flag.
                                    startRide(currentRideUuid, breed, riderLevel, ground)
                                }
                                // isRecording e isRideActive se actualizan en el próximo
                                // sondeo de 1 s
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(56.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(if (isRecording) 0xFFC62828 else 0xFF2E7D32)
                            )
                        ) {
                            Text(
                                text = stringResource(
                                    if (isRecording) R.string.btn_stop_ride else R.string.btn_start_ride
                                ),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                    
                    if (showHelp) {
                        HelpDialog(onDismiss = { showHelp = false })
                    }
                    
                    if (showShutdownConfirm) {
                        AlertDialog(
                            onDismissRequest = { showShutdownConfirm = false },
                            confirmButton = {
                                TextButton(onClick = { 
                                    showShutdownConfirm = false
                                    performShutdown()
                                }) {
                                    Text("SÍ")
                                }
                            },
                            dismissButton = {
                                TextButton(onClick = { showShutdownConfirm = false }) {
                                    Text("NO")
                                }
                            },
                            title = {
                                Text("Cerrar aplicación")
                            },
                            text = {
                                StoppingMessageText()
                            }
                        )
                    }
                }
            }
        }
    }
    
    /**
     * Cicla entre las marchas hacia adelante (+1) o hacia atrás (-1)
     */
    private fun cycleGait(direction: Int) {
        val orderedGaits = listOf(
            GaitType.STAND, GaitType.WALK, GaitType.TROT, 
            GaitType.CANTER, GaitType.JUMP
        )
        // Returns -1 both for the initial -1 and for any ordinal not in orderedGaits. Both cases
        // are handled as "no previous gait".
        val currentIdx = orderedGaits.indexOfFirst { it.ordinal == currentGaitOrdinalState.intValue }
        // Adding orderedGaits.size keeps the operand non-negative before %. Kotlin's % can return
        // a negative result. From STAND going down: (0 - 1 + 5) % 5 = 4, which is JUMP. From JUMP
        // going up: (4 + 1 + 5) % 5 = 0, which is STAND.
        val nextIdx = if (currentIdx < 0) {
            if (direction > 0) 1 else 0 // Sin marcha previa: WALK al subir, STAND al bajar
        } else {
            (currentIdx + direction + orderedGaits.size) % orderedGaits.size
        }
        val selectedGait = orderedGaits[nextIdx]
        // The state is updated before sending, so the panel shows the new gait even when
        // sendGaitMark drops the command because no ride is active yet.
        currentGaitOrdinalState.intValue = selectedGait.ordinal
        
        // Envía la marca de marcha al servicio
        sendGaitMark(selectedGait.ordinal)
    }
    
    private fun requestPermissionsIfNeeded() {
        val permissionsToRequest = mutableListOf<String>()
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.RECORD_AUDIO)
        }
        
        // POST_NOTIFICATIONS only exists from API 33. On older versions notifications need no
        // runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        
        // The system prompt is only launched when something is still missing, so an app that has
        // every permission shows no dialog.
        if (permissionsToRequest.isNotEmpty()) {
            permissionLauncher.launch(permissionsToRequest.toTypedArray())
        }
    }
    
    private fun startRide(rideUuid: String, breed: String, riderLevel: Int, initialGround: Int) {
        val serviceIntent = Intent(this, SensorService::class.java).apply {
            action = SensorService.ACTION_START_RIDE
            putExtra(SensorService.EXTRA_RIDE_UUID, rideUuid)
            putExtra(SensorService.EXTRA_BREED, breed)
            putExtra(SensorService.EXTRA_RIDER_LEVEL, riderLevel)
            putExtra(SensorService.EXTRA_INITIAL_GROUND, initialGround)
        }
        // Uses startForegroundService because this intent may be the one that starts the service.
        // Android 8+ then requires the service to call startForeground promptly. The other
        // commands use plain startService.
        ContextCompat.startForegroundService(this, serviceIntent)
    }
    
    private fun stopRide() {
        val serviceIntent = Intent(this, SensorService::class.java).apply {
            action = SensorService.ACTION_STOP_RIDE
        }
        startService(serviceIntent)
    }
    
    private fun sendGroundSet(groundOrdinal: Int) {
        // Ground changes outside a ride are not sent, but the caller has already saved them to
        // settings.lastGround.
        if (!isRideActive) return
        val serviceIntent = Intent(this, SensorService::class.java).apply {
            action = SensorService.ACTION_GROUND_SET
            putExtra(SensorService.EXTRA_GROUND_ORDINAL, groundOrdinal)
        }
        startService(serviceIntent)
    }
    
    private fun sendGaitMark(gaitOrdinal: Int) {
        // Marks outside a ride are dropped. This also covers the window before the poll confirms
        // that a started ride is active.
        if (!isRideActive) return
        val serviceIntent = Intent(this, SensorService::class.java).apply {
            action = SensorService.ACTION_GAIT_MARK
            putExtra(SensorService.EXTRA_GAIT_ORDINAL, gaitOrdinal)
        }
        startService(serviceIntent)
    }
    
    private fun sendInputSource(source: String) {
        val serviceIntent = Intent(this, SensorService::class.java).apply {
            action = SensorService.ACTION_SET_INPUT_SOURCE
            putExtra(SensorService.EXTRA_INPUT_SOURCE, source)
        }
        startService(serviceIntent)
    }
    
    private fun sendCheckMicCommand() {
        val serviceIntent = Intent(this, SensorService::class.java).apply {
            action = SensorService.ACTION_CHECK_MIC
        }
        startService(serviceIntent)
    }
    
    private fun sendVoiceToggle(enabled: Boolean) {
        val serviceIntent = Intent(this, SensorService::class.java).apply {
            action = SensorService.ACTION_TOGGLE_VOICE
            putExtra(SensorService.EXTRA_VOICE_ENABLED, enabled)
        }
        startService(serviceIntent)
    }
    
    private fun performShutdown() {
        // startService can throw, for example under background-start restrictions. Shutdown
        // continues anyway.
        try {
            val stopIntent = Intent(this, SensorService::class.java).apply {
                action = SensorService.ACTION_SHUTDOWN
            }
            startService(stopIntent)
        } catch (_: Throwable) {
            // Se ignora: la app se cierra igualmente
        }
        
        // The task is removed first, so the UI is gone before the process is killed.
        finishAndRemoveTask()
        
        // The kill is delayed by 800 ms, giving the SHUTDOWN intent time to be delivered before
        // the process ends.
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                Process.killProcess(Process.myPid())
                System.exit(0)
            } catch (_: Throwable) {
                // si killProcess falla, finishAndRemoveTask ya cerró la app
            }
        }, 800)
    }
    
    private fun enqueueUpload(rideUuid: String) {
        val uploadIntent = Intent(this, SensorService::class.java).apply {
            action = SensorService.ACTION_UPLOAD_RIDE
            putExtra(SensorService.EXTRA_RIDE_UUID, rideUuid)
        }
        startService(uploadIntent)
    }
    
    private fun openRideDetail(rideUuid: String) {
        startActivity(
            Intent(this, RideDetailActivity::class.java).apply {
                putExtra(RideDetailActivity.EXTRA_RIDE_UUID, rideUuid)
            }
        )
    }
    
    private fun deleteRide(rideUuid: String) {
        // Runs on the IO dispatcher because both the DAO call and the file deletion block.
        lifecycleScope.launch(Dispatchers.IO) {
            // The database row is deleted before the export file. If the file is missing, only the
            // row is removed.
            database.rideDao().deleteRide(rideUuid)
            val exportsDir = File(getExternalFilesDir(null), ExportRideWorker.EXPORTS_DIR)
            val file = File(exportsDir, "$rideUuid.json.gz")
            // The export file name must match "<uuid>.json.gz" under "exports" in app-specific
            // external storage. A file with any other name is left behind.
            if (file.exists()) file.delete()
        }
    }
}

/*
 * Builds the Compose screens for editing ride settings and for browsing completed rides.
 * SettingsPanel reads its starting values from SettingsStore once and keeps them in remembered
 * state. Every user change updates that state, writes it back to the store, and for voice and
 * input source also tells the caller. BreedSelector and InputSourceSelector are dropdown fields
 * that keep only their own open/closed flag and pass each choice upward. RideList observes
 * database flows for completed rides and for each ride's ground changes, redraws when they emit,
 * and hands open, upload and delete actions to the caller by ride id.
 */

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
        SettingsStore.INPUT_HEADSET -> stringResource(R.string.input_source_headset)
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
                    onChange(SettingsStore.INPUT_BUILTIN)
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
                    onChange(SettingsStore.INPUT_HEADSET)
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
            items(rideList.value, key = { it.rideUuid }) { ride ->
                val groundChanges by database.groundChangeDao()
                    .getForRideFlow(ride.rideUuid)
                    .collectAsState(initial = emptyList())
                // Toggles the list of ground changes recorded for this ride
                var showChanges by remember { mutableStateOf(false) }
                
                // Tapping anywhere on the card opens the ride, except on the inner buttons, which
                // handle their own clicks.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp))
                        .clickable { onOpen(ride.rideUuid) }
                        .padding(12.dp)
                ) {
                    Text(
                        text = ride.rideUuid,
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
                        TextButton(onClick = { onUpload(ride.rideUuid) }) {
                            Text("↑")
                        }
                        TextButton(onClick = { onDelete(ride.rideUuid) }) {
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
    var selectedBreed by remember { mutableStateOf(store.getLastBreed()) }
    var riderLevel by remember { mutableIntStateOf(store.getLastRiderLevel()) }
    var voiceEnabled by remember { mutableStateOf(store.isVoiceEnabled()) }
    var inputSource by remember { mutableStateOf(store.getInputSource()) }
    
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
                store.setLastBreed(breed)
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
                    store.setLastRiderLevel(riderLevel)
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
                    store.setVoiceEnabled(checked)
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
                        store.setInputSource(newSource)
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
