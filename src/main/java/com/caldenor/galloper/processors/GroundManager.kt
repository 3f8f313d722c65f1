package com.caldenor.galloper.processors

import com.caldenor.galloper.models.GroundType
import com.caldenor.galloper.storage.dao.GroundChangeDao
import com.caldenor.galloper.storage.entities.GroundChangeEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Разметчик поверхности: поверхность — это состояние, которое держится
 * до следующей смены. Каждая смена записывается в журнал.
 */
class GroundManager(
    private val dao: GroundChangeDao,
    private val scope: CoroutineScope,
) {
    private var rideUuid: String = ""
    private var rideStartMs: Long = 0L

    private val _current = MutableStateFlow(GroundType.SAND.ordinal) // дефолт — «песок»
    val current: StateFlow<Int> = _current.asStateFlow()
    val currentValue: Int get() = _current.value

    /**
     * Suspends on the first insert, so the row at 0.0 is written before this returns.
     */
    suspend fun startSession(rideUuid: String, coldStartGround: Int, rideStartMs: Long) {
        this.rideUuid = rideUuid
        this.rideStartMs = rideStartMs
        // Out-of-range values fall back to NOT_SET instead of being rejected.
        val ground = coldStartGround.takeIf { it in 0 until 8 } ?: GroundType.NOT_SET.ordinal
        _current.value = ground
        // Начальная поверхность пишется в момент 0.0 от начала поездки.
        dao.insert(GroundChangeEntity(rideUuid = rideUuid, timestamp = 0.0, groundType = ground))
    }

    /**
     * _current is left as is, so the last ground stays visible until the next startSession.
     */
    fun endSession() {
        rideUuid = ""
        rideStartMs = 0L
    }

    /** Сменить текущую поверхность и записать смену. */
    fun set(ground: Int) {
        if (rideUuid.isEmpty()) return
        if (ground !in 0 until 8) return
        if (ground == _current.value) return // idempotent — повтор той же поверхности не пишет
        apply(ground)
    }

    private fun apply(ground: Int) {
        _current.value = ground
        val elapsedS = (System.currentTimeMillis() - rideStartMs) / 1000.0
        // The uuid is copied before launching, so a late insert still belongs to this ride after
        // endSession.
        val sessionUuid = rideUuid
        scope.launch {
            dao.insert(GroundChangeEntity(rideUuid = sessionUuid, timestamp = elapsedS, groundType = ground))
        }
    }
}
