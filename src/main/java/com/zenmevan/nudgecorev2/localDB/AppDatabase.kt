/*
 * Room database for the AppAction table, kept as one process-wide instance. getDatabase uses
 * double-checked locking on the volatile field so that only one builder runs, and it builds from
 * the application context. On a version change with no migration, Room drops and recreates the
 * tables.
 */
package com.zenmevan.nudgecorev2.localDB

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [AppAction::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun getDao(): AppDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "nudge_database"
                ).fallbackToDestructiveMigration().build().also { instance = it }
            }
        }
    }
}
