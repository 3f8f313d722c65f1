/*
 * Turns each ground-type id emitted by a flow into a spoken announcement through the service's
 * TTS, skipping the first id.
 */
package com.caldenor.galloper.services

import com.caldenor.galloper.models.GroundType
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * The flag is shared with the caller, and this collector only ever sets it to false.
 */
internal class GroundTypeCollector(
    private val first: Ref.BooleanRef,
    private val service: SensorService,
) : FlowCollector<Int> {
    override suspend fun emit(typeId: Int) {
        // Skip the first emitted value; only later changes are spoken.
        if (first.element) { first.element = false; return }
        val groundType = GroundType.fromId(typeId)
        service.tts.sayGround(groundType)
    }
}
