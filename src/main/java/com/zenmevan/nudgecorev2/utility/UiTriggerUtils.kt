/*
 * Provides helpers for UI triggers: sorting event properties by type, comparing values with text
 * operators, detecting whether supplied user details differ from the stored UserDetails, and
 * checking an event against its conditions in NudgeSessionData.uiTrigger. checkUiTriggerConditions
 * reads the stored conditions under a lock. It then hands each typed property and condition value
 * pair to compareValues.
 */
package com.zenmevan.nudgecorev2.utility

import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.UserDetails

internal object UiTriggerUtils {
    /**
     * A null map yields four empty maps. Empty strings are dropped and longer strings are cut to
     * their first 250 characters. Double values go into floatProperties. Any other type, such as
     * Long or Float, throws for the whole call.
     */
    fun categorizeProperties(properties: HashMap<String, Any>?): Nudge.CategorizedProperties {
        val stringProps = mutableMapOf<String, String>()
        val intProps = mutableMapOf<String, Int>()
        val doubleProps = mutableMapOf<String, Double>()
        val boolProps = mutableMapOf<String, Boolean>()

        properties?.forEach { (key, value) ->
            when (value) {
                is String -> {
                    if (value.isNotEmpty()) {
                        stringProps[key] = if (value.length > 250) value.substring(0, 250)
                        else value
                    }
                }
                is Int -> intProps[key] = value
                is Double -> doubleProps[key] = value
                is Boolean -> boolProps[key] = value
                else -> throw IllegalArgumentException("Property values must be of type String, Int, Boolean, or Double.")
            }
        }

        return Nudge.CategorizedProperties(
            textProperties = stringProps,
            intProperties = intProps,
            floatProperties = doubleProps,
            booleanProperties = boolProps
        )
    }

    /**
     * "=" uses equals. An operator outside the five listed, such as "!=", always yields false.
     */
    fun <T : Comparable<T>> compareValues(propValue: T, conditionValue: T, operator: String): Boolean {
        Logger.log("UI Triggers","$propValue" + conditionValue + operator)
        return when (operator) {
            "=" -> propValue == conditionValue
            "<" -> propValue < conditionValue
            ">" -> propValue > conditionValue
            "<=" -> propValue <= conditionValue
            ">=" -> propValue >= conditionValue
            else -> false
        }
    }

    /**
     * A null name, email or phone means the value was not supplied, so it never counts as a
     * change. The externalId is always compared. The first difference found returns true.
     */
    fun hasUserDetailsChanged(
        externalId: String,
        name: String?,
        email: String?,
        phone: String?,
        newProperties: HashMap<String, Any>?,
        userDetails: UserDetails
    ): Boolean {
        if (name != userDetails.name && name != null) return true
        if (email != userDetails.email && email != null) return true
        if (phone != userDetails.phone && phone != null) return true
        // Property maps are diffed with MapUtils.findDifferences only when both exist. New
        // properties against no stored properties count as a change, and null new properties never
        // do.
        if (userDetails.properties != null  && newProperties!=null){
            val diff = MapUtils.findDifferences(newProperties,userDetails.properties!!)
            Logger.log("testing diff","$diff")
            if(diff.size!=0) return  true
        }
        if (userDetails.properties == null && newProperties!= null) return true
        if (externalId != userDetails.externalId) return true
        return false
    }


    fun checkUiTriggerConditions(event: String, properties: HashMap<String, Any>?): Boolean {
        // The lookup holds the uiTrigger map's lock only for the read. An event with no entry
        // never triggers.
        val eventConditions = synchronized(NudgeSessionData.uiTrigger) {
            NudgeSessionData.uiTrigger[event]
        } ?: return false

        val conditions = eventConditions.conditions
        // A trigger with no conditions, or a call with no properties, fires without any checks.
        if(conditions == null || properties==null) {
            Logger.log("UI Triggers1","entering else $conditions $properties")
            return true
        }

        Logger.log("UI Triggers1","entering if")

        // Every condition whose property has a supported type must be met
        var anySupported = false
        val keys = conditions.keys()
        while (keys.hasNext()) {
            val key = keys.next()

            // A condition on a property the event did not send fails the whole check.
            if (!properties.containsKey(key)) return false

            val conditionObject = conditions.getJSONObject(key)
            // Only the first key of each condition object is read as the operator, so {">": 5}
            // gives operator ">" and value 5.
            val operator = conditionObject.keys().next()
            val conditionValue = conditionObject.get(operator)
            Logger.log("UI Triggers1",conditionObject.toString() + properties[key] + operator)
            // A String or Boolean condition must have the property's type, or the cast throws.
            // Numbers compare as Double, whatever their stored type.
            val met = when(val propertyValue = properties[key]) {
                is Int -> {
                    Logger.log("UI Triggers1", "Here Int")
                    // For example, Int property 3 against {">=": 2.5} compares 3.0 >= 2.5, which
                    // is true.
                    compareValues(propertyValue.toDouble(), (conditionValue as Number).toDouble(), operator)
                }
                is String -> compareValues(propertyValue, conditionValue as String, operator)
                is Boolean -> compareValues(propertyValue, conditionValue as Boolean, operator)
                is Double -> compareValues(propertyValue, (conditionValue as Number).toDouble(), operator)
                else -> continue
            }
            // The first unmet condition ends the loop with false.
            if (!met) return false
            anySupported = true
        }
        // Reached when conditions are empty or every supported condition was met; false when none had a supported type.
        return anySupported || conditions.length() == 0
    }

}
