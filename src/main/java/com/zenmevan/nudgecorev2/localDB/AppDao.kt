/*
 * Room access to app_action, whose only operation deletes every row.
 */
package com.zenmevan.nudgecorev2.localDB

import androidx.room.Dao
import androidx.room.Query

@Dao
interface AppDao {
    @Query("DELETE FROM app_action")
    fun clearAll()
}
