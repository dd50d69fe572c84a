package com.fentetec.mobile.sdk

import java.util.Date

// A value that AttributeMap stores, with the type tag its put gives it.
abstract class AttributeValue<T>(private val value: T, val type: String) {
    fun value(): T {
        return value
    }
}

class PrimitiveAttribute<T>(value: T, type: String) : AttributeValue<T>(value, type)

class ArrayAttribute<T>(array: ArrayList<T>?, type: String) : AttributeValue<ArrayList<T>?>(array, type)

class DateAttribute(value: Date?) : AttributeValue<Date?>(value, type = "date")
