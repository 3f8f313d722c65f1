/*
 * Renders the control panel shown while a ride is recording, as a stateless composable. The caller
 * supplies the elapsed seconds, the sample count, and the selected ground and gait as enum
 * ordinals, and gets the ordinal of any tapped tile back through the matching callback.
 * ActiveRidePanel lays out a header and two sections, handing off to GroundGrid and GaitGrid,
 * which split their values into rows of equal-width SmallTiles. A tile is highlighted when its
 * ordinal equals the ordinal passed in, so the highlight only moves once the caller feeds the new
 * ordinal back. Private helpers map each enum value to a label and an accent color.
 */
package com.caldenor.galloper.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldenor.galloper.models.GaitType
import com.caldenor.galloper.models.GroundType

// ════════════════════════════════════════════════════════════════════════
//  ACTIVE RIDE PANEL
//
//  Панель во время записи: header с временем и числом сэмплов,
//  Ground-плитки по 4 в ряд и Gait-плитки по 3 в ряд. Нажатие на
//  плитку передаёт ordinal выбранного значения в колбэк.
// ════════════════════════════════════════════════════════════════════════

@Composable
fun ActiveRidePanel(
    currentGroundOrdinal: Int,
    currentGaitOrdinal: Int,
    durationSec: Int,
    sampleCount: Int,
    onGroundSelected: (Int) -> Unit,
    onGaitSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        // Header: время + кол-во сэмплов.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the status label take all leftover width, which pushes the duration
            // to the right edge.
            Text(
                text = "Идёт запись",
                modifier = Modifier.weight(1f),
                color = Color(0xFFEF5350),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = formatDuration(durationSec),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(
            text = "Сэмплов: $sampleCount",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )

        Spacer(Modifier.height(12.dp))

        // Ground-секция — 4×2 (8 значений).
        Text(
            text = "Грунт",
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(4.dp))
        // Tapping does not change the selection locally, so the caller must pass the ordinal from
        // onGroundSelected back in for the highlight to move.
        GroundGrid(currentGroundOrdinal, onGroundSelected)

        Spacer(Modifier.height(12.dp))

        // Gait — 3×2.
        Text(
            text = "Аллюр",
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(4.dp))
        GaitGrid(currentGaitOrdinal, onGaitSelected)
    }
}

// ─── Gait 3×2 ───────────────────────────────────────────────────────────

@Composable
private fun GaitGrid(
    currentGaitOrdinal: Int,
    onGaitSelected: (Int) -> Unit,
) {
    // This fixed list of six gaits leaves out UNKNOWN, so UNKNOWN can never be picked here. If
    // currentGaitOrdinal is UNKNOWN's ordinal, no tile is highlighted. Tile order follows this
    // list, not the enum's declaration order.
    val gaits = listOf(
        GaitType.STAND,
        GaitType.WALK,
        GaitType.TROT,
        GaitType.CANTER,
        GaitType.INOHOD,
        GaitType.JUMP,
    )
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // chunked(3) turns the six gaits into two rows of three.
        gaits.chunked(3).forEach { rowGaits ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Every tile gets weight(1f), so the tiles in a row share its width equally.
                rowGaits.forEach { gt ->
                    SmallTile(
                        label = gaitName(gt),
                        selected = gt.ordinal == currentGaitOrdinal,
                        accent = gaitColor(gt),
                        onClick = { onGaitSelected(gt.ordinal) },
                        modifier = Modifier.weight(1f),
                    )
                }
                // Fills a short last row with weighted spacers so its tiles stay as wide as those
                // in full rows. With six gaits both rows are full, and this adds nothing.
                repeat(3 - rowGaits.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

// ─── Ground 4×2 ────────────────────────────────────────────────────────

@Composable
private fun GroundGrid(
    currentGroundOrdinal: Int,
    onGroundSelected: (Int) -> Unit,
) {
    // Unlike the gaits, every GroundType entry is shown, NOT_SET included, in declaration order.
    // The exhaustive when in groundColor lists eight entries, so chunked(4) gives two full rows.
    val grounds = GroundType.entries.toList()
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        grounds.chunked(4).forEach { rowGrounds ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowGrounds.forEach { gt ->
                    SmallTile(
                        label = groundName(gt),
                        selected = gt.ordinal == currentGroundOrdinal,
                        accent = groundColor(gt),
                        onClick = { onGroundSelected(gt.ordinal) },
                        modifier = Modifier.weight(1f),
                    )
                }
                // Same padding rule as in GaitGrid: no spacers are added while the entry count is
                // a multiple of four.
                repeat(4 - rowGrounds.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

// ─── Tile (compact) ────────────────────────────────────────────────────

@Composable
private fun SmallTile(
    label: String,
    selected: Boolean,
    accent: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A selected tile fills with its value's accent color, and unselected tiles use the theme's
    // neutral surface. Since one ordinal is matched per grid, at most one tile per grid stands
    // out.
    val bg = if (selected) accent else MaterialTheme.colorScheme.surfaceVariant
    val tile = ButtonDefaults.buttonColors(
        containerColor = bg,
    )
    // The fixed 48 dp height and 2 dp content padding keep tiles uniform and leave room for labels
    // at 12 sp. Width comes from the weighted modifier the caller passes in.
    Button(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        shape = RoundedCornerShape(6.dp),
        colors = tile,
        contentPadding = PaddingValues(2.dp),
    ) {
        Text(
            text = label,
            color = if (selected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
        )
    }
}

// ─── Helpers ────────────────────────────────────────────────────────────

private fun formatDuration(seconds: Int): String {
    // Splits the total seconds into hours, minutes and seconds; for example, 3725 gives h = 1, m =
    // 2, s = 5.
    val h = seconds / 3600
    val m = (seconds % 3600) / 60
    val s = seconds % 60
    // Hours appear only when nonzero, so 3725 formats as "1:02:05" and 125 as "02:05".
    // String.format without a locale argument uses the device's default locale.
    return if (h > 0) String.format("%d:%02d:%02d", h, m, s)
    else String.format("%02d:%02d", m, s)
}

/**
 * A when without else must cover every GaitType, so UNKNOWN needs a color even though GaitGrid
 * never shows it. A new enum value stops compilation here until it is mapped.
 */
private fun gaitColor(type: GaitType): Color = when (type) {
    GaitType.STAND   -> Color(0xFF757575)
    GaitType.WALK    -> Color(0xFF2E7D32)
    GaitType.TROT    -> Color(0xFF1565C0)
    GaitType.CANTER  -> Color(0xFFC62828)
    GaitType.INOHOD  -> Color(0xFF6A1B9A)
    GaitType.JUMP    -> Color(0xFFF9A825)
    GaitType.UNKNOWN -> Color(0xFF333333)
}

/**
 * Also exhaustive, so labels stay in step with gaitColor. Each new GaitType needs an entry in both
 * functions.
 */
private fun gaitName(type: GaitType): String = when (type) {
    GaitType.STAND   -> "Остановка"
    GaitType.WALK    -> "Шаг"
    GaitType.TROT    -> "Рысь"
    GaitType.CANTER  -> "Галоп"
    GaitType.INOHOD  -> "Иноходь"
    GaitType.JUMP    -> "Прыжок"
    GaitType.UNKNOWN -> "Неизвестно"
}

/**
 * Exhaustive over GroundType, so a new entry must be added here and in groundName. Because
 * GroundGrid reads GroundType.entries, that entry then gets a tile automatically.
 */
private fun groundColor(type: GroundType): Color = when (type) {
    GroundType.NOT_SET         -> Color(0xFF9E9E9E)
    GroundType.SAND            -> Color(0xFFFBC02D)
    GroundType.HARD_EARTH      -> Color(0xFF8D6E63)
    GroundType.GRASS           -> Color(0xFF43A047)
    GroundType.GRAVEL          -> Color(0xFFA1887F)
    GroundType.ASPHALT         -> Color(0xFF546E7A)
    GroundType.MOUNTAIN_TRAIL -> Color(0xFF5D4037)
    GroundType.SNOW            -> Color(0xFFE0F7FA)
}

private fun groundName(type: GroundType): String = when (type) {
    GroundType.NOT_SET         -> "Не указан"
    GroundType.SAND            -> "Песок"
    GroundType.HARD_EARTH      -> "Дёрн"
    GroundType.GRASS           -> "Трава"
    GroundType.GRAVEL          -> "Щебень"
    GroundType.ASPHALT         -> "Асфальт"
    GroundType.MOUNTAIN_TRAIL -> "Горы"
    GroundType.SNOW            -> "Снежно"
}
