/*
 * Defines the Room row for the user table, one column per field, with the props map stored as JSON
 * text through PropsConverter.
 */
package com.zenmevan.nudgecorev2.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters

/**
 * Every field except extId is nullable or has a default, so a User can be built from an external
 * id alone.
 */
@Entity(tableName = "user")
data class User(
    @PrimaryKey(autoGenerate = true) val slno: Long = 1,

    @ColumnInfo(name = "extId")
    val extId: String,

    @ColumnInfo(name = "name")
    val name: String?,

    @ColumnInfo(name = "email")
    val email: String?,

    @ColumnInfo(name = "phone")
    val phone: String?,

    @ColumnInfo(name = "uid")
    val uid: String?,

    @ColumnInfo(name = "props")
    @TypeConverters(PropsConverter::class)
    val props: HashMap<String, Any>?
)
