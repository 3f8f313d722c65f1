package com.caldenor.galloper.models

/**
 * Аллюры.
 *
 * The ordinal is the stored gait id (0..7), so reordering entries changes the meaning of saved
 * marks. The order follows the gait grid; UNKNOWN comes last and is never offered as a tile.
 */
enum class GaitType {
    STAND,
    WALK,
    TROT,
    CANTER,
    INOHOD,
    JUMP,
    UNKNOWN,
}
