package com.fentetec.mobile.sdk.example

import com.fentetec.mobile.sdk.model.AttributeMap
import org.json.JSONObject
import java.io.File

// The library's example: loads the JSON object in the file given into an AttributeMap and prints
// each key with its value and the value's type, then the size.
fun main(args: Array<String>) {
    val attributes = AttributeMap(JSONObject(File(args[0]).readText()))
    for (key in attributes.keySet().sorted()) {
        val value: Any? = attributes[key]
        println("$key = $value (${value?.javaClass?.simpleName})")
    }
    println("size = ${attributes.size()}")
}
