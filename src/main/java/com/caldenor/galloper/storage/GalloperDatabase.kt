/*
 * Provides one process-wide Room database holding rides and three tables of per-ride records, with
 * one DAO accessor per table. Callers get it through getDatabase, which builds it lazily under a
 * lock so that concurrent first calls share a single instance.
 */
package com.caldenor.galloper.storage

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.caldenor.galloper.storage.dao.GaitMarkDao
import com.caldenor.galloper.storage.dao.GroundChangeDao
import com.caldenor.galloper.storage.dao.MotionValueDao
import com.caldenor.galloper.storage.dao.RideDao
import com.caldenor.galloper.storage.entities.GaitMarkEntity
import com.caldenor.galloper.storage.entities.GroundChangeEntity
import com.caldenor.galloper.storage.entities.MotionValueEntity
import com.caldenor.galloper.storage.entities.RideEntity

/**
 * When the version is raised and no migration is supplied, fallbackToDestructiveMigration drops
 * and recreates every table, so stored rides are lost.
 */
@Database(
    entities = [
        RideEntity::class,
        MotionValueEntity::class,
        GroundChangeEntity::class,
        GaitMarkEntity::class
    ],
    version = 3,
    exportSchema = false
)
abstract class GalloperDatabase : RoomDatabase() {

    abstract fun rideDao(): RideDao
    abstract fun motionValueDao(): MotionValueDao
    abstract fun groundChangeDao(): GroundChangeDao
    abstract fun gaitMarkDao(): GaitMarkDao

    companion object {
        @Volatile private var instance: GalloperDatabase? = null

        fun getDatabase(context: Context): GalloperDatabase {
            return instance ?: synchronized(this) {
                // Another thread may have built it while this one waited for the lock.
                instance?.let { return it }
                // Using applicationContext keeps the cached singleton from holding a short-lived
                // context such as an activity.
                val db = Room.databaseBuilder(
                    context.applicationContext,
                    GalloperDatabase::class.java,
                    "galloper_local_db"
                )
                .fallbackToDestructiveMigration()
                .build()
                instance = db
                db
            }
        }
    }
}
