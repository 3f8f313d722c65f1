/*
 * Lists the riding surfaces with their display string resources and turns a stored ordinal back
 * into a constant.
 */
package com.caldenor.galloper.models

import androidx.annotation.StringRes
import com.caldenor.galloper.R

/**
 * Типы покрытия (грунта).
 *
 * [uiResId] — строковый ресурс с названием покрытия.
 */
enum class GroundType(@StringRes @get:JvmName("uiResId") val uiResId: Int) {
    NOT_SET       (R.string.ground_not_set),       // непроставленное значение
    SAND          (R.string.ground_sand),
    HARD_EARTH    (R.string.ground_hard_earth),
    GRASS         (R.string.ground_grass),
    GRAVEL        (R.string.ground_gravel),
    ASPHALT       (R.string.ground_asphalt),
    MOUNTAIN_TRAIL(R.string.ground_mountain_trail),
    SNOW          (R.string.ground_snow);

    companion object {
        /**
         * Looks up the constant by ordinal, so reordering the constants changes what stored ids
         * mean. Any id outside 0..7, such as -1 or 8, gives NOT_SET.
         */
        fun fromId(id: Int): GroundType = entries.getOrElse(id) { NOT_SET }
    }
}
