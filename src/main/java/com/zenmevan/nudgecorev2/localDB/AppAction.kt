package com.zenmevan.nudgecorev2.localDB

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A row of nudge_database. The SDK only ever clears this table (at sign-out), so a row is just its
 * id.
 */
@Entity(tableName = "app_action")
data class AppAction(
    @PrimaryKey(autoGenerate = true) val id: Long = 0
)
