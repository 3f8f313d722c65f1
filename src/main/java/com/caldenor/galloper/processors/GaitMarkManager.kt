package com.caldenor.galloper.processors

import com.caldenor.galloper.models.GaitType
import com.caldenor.galloper.storage.dao.GaitMarkDao
import com.caldenor.galloper.storage.entities.GaitMarkEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Разметчик аллюра: сохраняет отметки аллюра по ходу поездки.
 * Распознаёт только аллюр-команды (иноходь / шаг / рысь / стой / стоп / галоп / прыжок).
 */
class GaitMarkManager(
    private val dao: GaitMarkDao,
    private val scope: CoroutineScope,
) {
    private var rideUuid: String = ""
    private var rideStartMs: Long = 0L

    private val _lastMark = MutableStateFlow(-1) // ordinal; -1 = отметки ещё нет
    val lastMark: StateFlow<Int> = _lastMark.asStateFlow()
    val lastMarkValue: Int get() = _lastMark.value

    /** ordinal аллюра по команде (без учёта регистра и пробелов по краям), либо -1 если не аллюр-команда. */
    fun ordinalForCommand(command: String): Int = when (command.lowercase().trim()) {
        "иноходь" -> GaitType.INOHOD.ordinal
        "шаг" -> GaitType.WALK.ordinal
        "рысь" -> GaitType.TROT.ordinal
        "стой", "стоп" -> GaitType.STAND.ordinal
        "галоп" -> GaitType.CANTER.ordinal
        "прыжок" -> GaitType.JUMP.ordinal
        else -> -1
    }

    fun startSession(rideUuid: String, rideStartMs: Long) {
        this.rideUuid = rideUuid
        this.rideStartMs = rideStartMs
        // Cleared so a new ride never shows the previous ride's last gait.
        _lastMark.value = -1
    }

    fun endSession() {
        rideUuid = ""
        rideStartMs = 0L
    }

    /** Записать отметку аллюра. */
    fun mark(ordinal: Int) {
        // An empty rideUuid means no session, so marks outside a ride are dropped.
        if (rideUuid.isEmpty()) return
        // Only ordinals 0..7 are recorded; anything else, including -1 from ordinalForCommand, is
        // ignored.
        if (ordinal < 0 || ordinal >= 8) return
        _lastMark.value = ordinal
        // Seconds since ride start, e.g. 12 500 ms later gives 12.5.
        val elapsedS = (System.currentTimeMillis() - rideStartMs) / 1000.0
        // The uuid is copied before launching, so the insert keeps this ride's uuid even if
        // endSession or startSession runs first.
        val sessionUuid = rideUuid
        scope.launch {
            dao.insert(GaitMarkEntity(rideUuid = sessionUuid, timestamp = elapsedS, gait = ordinal))
        }
    }
}
