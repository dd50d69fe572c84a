/*
 * AttributeMap stores string-keyed values, each wrapped in a PrimitiveAttribute, ArrayAttribute or
 * DateAttribute together with a type tag such as "integer" or "date". Values enter through the
 * typed put methods or through the JSONObject constructor, which checks each JSON value's runtime
 * type and routes it to one of those put methods. The typed getters unwrap the stored value with
 * value() and cast it, returning a default or null when the key is missing or the type does not
 * match. A merge rule is kept alongside the map and checked against the two companion constants.
 */
package com.fentetec.mobile.sdk.model

import com.fentetec.mobile.sdk.ArrayAttribute
import com.fentetec.mobile.sdk.AttributeValue
import com.fentetec.mobile.sdk.DateAttribute
import com.fentetec.mobile.sdk.PrimitiveAttribute
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Date

class AttributeMap() {
    /**
     * Every put replaces whatever was stored under the key before. Because this is a HashMap,
     * keySet() returns keys in no fixed order.
     */
    private val attributes: HashMap<String, AttributeValue<*>> = HashMap()
    /**
     * Starts as RULE_UPDATE and can only be changed through setMergeRules, which accepts the two
     * companion constants and nothing else.
     */
    private var mergeRules: Int = RULE_UPDATE

    // The element type of the whole array is taken from its first element
    private fun putJsonArray(key: String, array: JSONArray) {
        // array.get(0) throws JSONException on an empty array, which is why the constructor calls
        // this only when length() > 0. If the first element is not one of the listed types, such
        // as a nested object or JSONObject.NULL, no entry is stored.
        when (array.get(0)) {
            is String -> {
                val stringArray: ArrayList<String> = ArrayList()
                val length = array.length()
                if (length > 0) {
                    var i = 0
                    do {
                        // A later element that cannot be read as the first element's type throws
                        // JSONException. The exception passes up to the constructor's catch, and
                        // the whole key is dropped.
                        stringArray.add(array.getString(i++))
                    } while (i < length)
                }
                putStringArray(key, stringArray)
            }

            is Int, is Long -> {
                val arrayInt: ArrayList<Int> = ArrayList()
                val length = array.length()
                if (length > 0) {
                    var i = 0
                    do {
                        // Numbers are narrowed to Int, so [1, 2.7] is stored as [1, 2].
                        arrayInt.add(array.getInt(i++))
                    } while (i < length)
                }
                putIntArray(key, arrayInt)
            }

            is Float, is Double -> {
                val arrayFloat: ArrayList<Float> = ArrayList()
                val length = array.length()
                if (length > 0) {
                    var i = 0
                    do {
                        // Values are read as Double and then narrowed to Float, so digits beyond
                        // float precision are lost.
                        arrayFloat.add(array.getDouble(i++).toFloat())
                    } while (i < length)
                }
                putFloatArray(key, arrayFloat)
            }

            is Boolean -> {
                val arrayBoolean: ArrayList<Boolean> = ArrayList()
                val length = array.length()
                if (length > 0) {
                    var i = 0
                    do {
                        arrayBoolean.add(array.getBoolean(i++))
                    } while (i < length)
                }
                putBooleanArray(key, arrayBoolean)
            }
        }
    }

    fun clear() {
        attributes.clear()
    }

    fun containsKey(key: String?): Boolean {
        return attributes.containsKey(key)
    }

    operator fun get(key: String): Any? {
        return attributes[key]?.value()
    }

    /**
     * Returns the backing map itself, not a copy, so later puts and removes show through it.
     */
    internal fun getAttributes(): Map<String, AttributeValue<*>> {
        return attributes
    }

    /**
     * There is no conversion between types. After putInt("a", 1), getBoolean("a", false) returns
     * false, because the unwrapped value is not a Boolean.
     */
    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        val value: Any? = attributes[key]?.value()
        return (value as? Boolean) ?: defaultValue
    }

    /**
     * Returns null if the stored value is not an ArrayList. Otherwise it builds a new list that
     * keeps only the Boolean elements and silently skips the rest. The other array getters follow
     * the same pattern for their own element type.
     */
    fun getBooleanArray(key: String): ArrayList<Boolean>? {
        return if (attributes[key]?.value() is ArrayList<*>) {
            val booleanList: ArrayList<Boolean> = ArrayList()
            for (item in attributes[key]?.value() as ArrayList<*>) {
                (item as? Boolean)?.let {
                    booleanList.add(it)
                }
            }
            booleanList
        } else {
            null
        }
    }

    fun getDate(key: String): Date? {
        val value = attributes[key]?.value()
        return (value as? Date)
    }

    fun getDateArray(key: String): ArrayList<Date>? {
        return if (attributes[key]?.value() is ArrayList<*>) {
            val dateList: ArrayList<Date> = ArrayList()
            for (item in attributes[key]?.value() as ArrayList<*>) {
                (item as? Date)?.let {
                    dateList.add(it)
                }
            }
            dateList
        } else {
            null
        }
    }

    /**
     * A stored Int is not widened, so getFloat on an integer entry returns defaultValue.
     */
    fun getFloat(key: String, defaultValue: Float): Float {
        val value: Any? = attributes[key]?.value()
        return (value as? Float) ?: defaultValue
    }

    fun getFloatArray(key: String): ArrayList<Float>? {
        return if (attributes[key]?.value() is ArrayList<*>) {
            val floatList: ArrayList<Float> = ArrayList()
            for (item in attributes[key]?.value() as ArrayList<*>) {
                (item as? Float)?.let {
                    floatList.add(it)
                }
            }
            floatList
        } else {
            null
        }
    }

    fun getInt(key: String, defaultValue: Int): Int {
        val value: Any? = attributes[key]?.value()
        return (value as? Int) ?: defaultValue
    }

    fun getIntArray(key: String): ArrayList<Int>? {
        return if (attributes[key]?.value() is ArrayList<*>) {
            val integerList: ArrayList<Int> = ArrayList()
            for (item in attributes[key]?.value() as ArrayList<*>) {
                (item as? Int)?.let {
                    integerList.add(it)
                }
            }
            integerList
        } else {
            null
        }
    }

    fun getMergeRules(): Int {
        return mergeRules
    }

    fun getString(key: String): String? {
        val value: Any? = attributes[key]?.value()
        return (value as? String)
    }

    fun getStringArray(key: String): ArrayList<String>? {
        return if (attributes[key]?.value() is ArrayList<*>) {
            val stringList: ArrayList<String> = ArrayList()
            for (item in attributes[key]?.value() as ArrayList<*>) {
                (item as? String)?.let {
                    stringList.add(it)
                }
            }
            stringList
        } else {
            null
        }
    }

    val isEmpty: Boolean
        get() = attributes.isEmpty()

    /**
     * This is a live view of the backing map's keys, so later changes to the map appear in it.
     */
    fun keySet(): Set<String> {
        return attributes.keys
    }

    fun putBoolean(key: String, value: Boolean) {
        attributes[key] = PrimitiveAttribute(value, type = "boolean")
    }

    /**
     * A null array is still stored under the key, so containsKey returns true afterwards.
     */
    fun putBooleanArray(key: String, array: ArrayList<Boolean>?) {
        attributes[key] = ArrayAttribute(array, type = "boolean")
    }

    /**
     * A null date is stored as well, which keeps the key present.
     */
    fun putDate(key: String, value: Date?) {
        attributes[key] = DateAttribute(value)
    }

    fun putDateArray(key: String, array: ArrayList<Date>?) {
        attributes[key] = ArrayAttribute(array, type = "date")
    }

    fun putFloat(key: String, value: Float) {
        attributes[key] = PrimitiveAttribute(value, type = "float")
    }

    fun putFloatArray(key: String, array: ArrayList<Float>?) {
        attributes[key] = ArrayAttribute(array, type = "float")
    }

    fun putInt(key: String, value: Int) {
        attributes[key] = PrimitiveAttribute(value, type = "integer")
    }

    fun putIntArray(key: String, array: ArrayList<Int>?) {
        attributes[key] = ArrayAttribute(array, type = "integer")
    }

    fun putString(key: String, value: String) {
        attributes[key] = PrimitiveAttribute(value, type = "string")
    }

    fun putStringArray(key: String, array: ArrayList<String>?) {
        attributes[key] = ArrayAttribute(array, type = "string")
    }

    fun remove(key: String) {
        attributes.remove(key)
    }

    /**
     * Any value other than 1 or 2 throws IllegalArgumentException and leaves the current rule
     * unchanged.
     */
    fun setMergeRules(mergeRule: Int) {
        if (mergeRule == RULE_REPLACE || mergeRule == RULE_UPDATE) {
            mergeRules = mergeRule
        } else {
            throw IllegalArgumentException("Merge Rule must be RULE_UPDATE or RULE_REPLACE")
        }
    }

    fun size(): Int {
        return attributes.size
    }

    companion object {
        const val RULE_UPDATE: Int = 1
        const val RULE_REPLACE: Int = 2
    }

    /**
     * A null object gives an empty map. Keys are read in the order of the JSONObject's iterator,
     * and each one is stored through the matching put method.
     */
    constructor(jsonAttributes: JSONObject?) : this() {
        if (jsonAttributes == null) return
        val keys: Iterator<String> = jsonAttributes.keys()
        while (keys.hasNext()) {
            val key: String = keys.next()
            try {
                // Long is narrowed with toInt, so 4294967297 becomes 1. Double becomes Float.
                // Values of any other type, such as nested objects or JSONObject.NULL, are
                // skipped.
                when (val value: Any = jsonAttributes.get(key)) {
                    is String -> {
                        putString(key, value)
                    }
                    is Int, is Long -> {
                        putInt(key, value.toInt())
                    }
                    is Float, is Double -> {
                        putFloat(key, value.toFloat())
                    }
                    is Boolean -> {
                        putBoolean(key, value)
                    }
                    is JSONArray -> {
                        // Empty arrays are skipped here, so the key is not stored at all.
                        if (value.length() > 0) {
                            putJsonArray(key, value)
                        }
                    }
                }
            } catch (jsonException: JSONException) {
                // A JSONException while reading this key or its array drops only this key, and
                // parsing continues with the next one.
                continue
            }
        }
    }
}
