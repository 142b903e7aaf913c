/*
 * Room database for the ImageCacheEntry table that ImageCacheManager reads and writes, stored in a
 * file separate from AppDatabase. getDatabase returns one shared instance, built under a lock from
 * the application context. On a version change with no migration, it recreates the tables
 * destructively.
 */
package com.zenmevan.nudgecorev2.localDB

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.zenmevan.nudgecorev2.models.ImageCacheEntry

@Database(entities = [ImageCacheEntry::class], version = 1, exportSchema = false)
abstract class NudgeImageCacheDatabase : RoomDatabase() {
    abstract fun imageCacheDao(): ImageCacheDao

    companion object {
        @Volatile
        private var instance: NudgeImageCacheDatabase? = null

        fun getDatabase(context: Context): NudgeImageCacheDatabase {
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    NudgeImageCacheDatabase::class.java,
                    "nudge_image_cache_database"
                ).fallbackToDestructiveMigration().build().also { instance = it }
            }
        }
    }
}
