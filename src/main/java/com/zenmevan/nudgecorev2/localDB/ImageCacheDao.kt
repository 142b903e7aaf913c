package com.zenmevan.nudgecorev2.localDB

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zenmevan.nudgecorev2.models.ImageCacheEntry
import java.util.concurrent.TimeUnit

@Dao
interface ImageCacheDao {
    /**
     * A second download of the same URL replaces its row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entry: ImageCacheEntry)

    @Query("SELECT localPath FROM image_cache WHERE url = :url")
    fun getLocalPath(url: String): String?

    @Query("UPDATE image_cache SET lastUsed = :lastUsed WHERE url = :url")
    fun updateLastAccessed(url: String, lastUsed: Long)

    /**
     * Drops the rows not used since before; by default, in the last seven days. The files stay.
     */
    @Query("DELETE FROM image_cache WHERE lastUsed < :before")
    fun deleteOldEntries(before: Long = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7))
}
