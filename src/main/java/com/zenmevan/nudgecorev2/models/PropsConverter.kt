/*
 * Lets Room keep a string-keyed map in one text column by converting it to and from JSON with
 * Gson; null passes through both ways.
 */
package com.zenmevan.nudgecorev2.models

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class PropsConverter {

    @TypeConverter
    fun fromProps(props: HashMap<String, Any>?): String? {
        return props?.let { Gson().toJson(it) }
    }

    @TypeConverter
    fun toProps(propsString: String?): HashMap<String, Any>? {
        if (propsString == null) return null
        val type = object : TypeToken<HashMap<String, Any>>() {}.type
        return Gson().fromJson(propsString, type)
    }
}
