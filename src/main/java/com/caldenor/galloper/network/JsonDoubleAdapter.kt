/*
 * Gson adapter that writes every Double as a decimal rounded half-up to five places. It reads
 * numbers back as plain doubles, so the rounding applies only to output.
 */
package com.caldenor.galloper.network

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Адаптер Gson для double/Double: всегда 5 знаков после запятой.
 */
object JsonDoubleAdapter : JsonSerializer<Double>, JsonDeserializer<Double> {

    private const val SCALE = 5

    override fun serialize(src: Double, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        // BigDecimal(src) takes the exact binary value, so 0.123456 becomes 0.12346. A NaN or
        // infinite src throws NumberFormatException.
        val rounded = BigDecimal(src).setScale(SCALE, RoundingMode.HALF_UP)
        return JsonPrimitive(rounded)
    }

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Double = json.asDouble
}
