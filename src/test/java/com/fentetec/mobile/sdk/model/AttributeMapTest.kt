/*
 * Exercises AttributeMap through its public methods: JSON loading, typed puts and gets, key
 * management, merge rules and the typed view. Each test builds its own map, so no state is shared
 * and the tests can run in any order. Together they fix the contract that reads never convert
 * between types, that a later put under a key replaces the earlier value whatever its type, and
 * that JSON entries the map cannot hold are dropped without failing construction.
 */
package com.fentetec.mobile.sdk.model

import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.Date

class AttributeMapTest {

    @Test
    fun loadsTypedValuesFromJson() {
        // The float array [0.5, 1] mixes a fraction with a whole number, yet it is expected to
        // read back as the Float list [0.5, 1.0].
        val map = AttributeMap(JSONObject(
            """{"s": "x", "i": 7, "f": 1.5, "b": true,
               "sa": ["a", "b"], "ia": [1, 2], "fa": [0.5, 1], "ba": [true, false]}"""
        ))
        assertEquals(8, map.size())
        assertEquals("x", map.getString("s"))
        assertEquals(7, map.getInt("i", 0))
        assertEquals(1.5f, map.getFloat("f", 0f))
        assertTrue(map.getBoolean("b", false))
        assertEquals(listOf("a", "b"), map.getStringArray("sa"))
        assertEquals(listOf(1, 2), map.getIntArray("ia"))
        assertEquals(listOf(0.5f, 1f), map.getFloatArray("fa"))
        assertEquals(listOf(true, false), map.getBooleanArray("ba"))
    }

    @Test
    fun storesAndReadsSingleValues() {
        val map = AttributeMap()
        val date = Date(1000)
        map.putString("s", "x")
        map.putInt("i", 7)
        map.putFloat("f", 1.5f)
        map.putBoolean("b", true)
        map.putDate("d", date)
        assertEquals("x", map.getString("s"))
        assertEquals(7, map.getInt("i", 0))
        assertEquals(1.5f, map.getFloat("f", 0f))
        assertTrue(map.getBoolean("b", false))
        assertEquals(date, map.getDate("d"))
        // Plain indexing returns the stored value itself, here the Int 7, not its AttributeValue
        // wrapper.
        assertEquals(7, map["i"])
        // A put of a different type under the same key overwrites the entry, so the index read now
        // yields the String.
        map.putString("i", "seven")
        assertEquals("seven", map["i"])
    }

    @Test
    fun storesAndReadsArrays() {
        val map = AttributeMap()
        val dates = arrayListOf(Date(1), Date(2))
        map.putStringArray("sa", arrayListOf("a"))
        map.putIntArray("ia", arrayListOf(1, 2))
        map.putFloatArray("fa", arrayListOf(0.5f))
        map.putBooleanArray("ba", arrayListOf(false))
        map.putDateArray("da", dates)
        assertEquals(listOf("a"), map.getStringArray("sa"))
        assertEquals(listOf(1, 2), map.getIntArray("ia"))
        assertEquals(listOf(0.5f), map.getFloatArray("fa"))
        assertEquals(listOf(false), map.getBooleanArray("ba"))
        assertEquals(dates, map.getDateArray("da"))
    }

    @Test
    fun managesKeys() {
        val map = AttributeMap()
        assertTrue(map.isEmpty)
        map.putInt("a", 1)
        map.putInt("b", 2)
        assertTrue(map.containsKey("a"))
        // containsKey accepts a null key and answers false instead of throwing.
        assertFalse(map.containsKey(null))
        assertEquals(setOf("a", "b"), map.keySet())
        map.remove("a")
        assertFalse(map.containsKey("a"))
        assertEquals(1, map.size())
        map.clear()
        assertTrue(map.isEmpty)
    }

    @Test
    fun holdsMergeRule() {
        val map = AttributeMap()
        assertEquals(AttributeMap.RULE_UPDATE, map.getMergeRules())
        map.setMergeRules(AttributeMap.RULE_REPLACE)
        assertEquals(AttributeMap.RULE_REPLACE, map.getMergeRules())
    }

    @Test
    fun givesTypedViewWithTags() {
        val map = AttributeMap()
        map.putString("s", "x")
        map.putInt("i", 1)
        map.putFloat("f", 1f)
        map.putBoolean("b", true)
        map.putDate("d", Date(1))
        map.putStringArray("sa", arrayListOf())
        map.putIntArray("ia", arrayListOf())
        map.putFloatArray("fa", arrayListOf())
        map.putBooleanArray("ba", arrayListOf())
        map.putDateArray("da", arrayListOf())
        // Each array put carries the same tag as the single-value put of its element type, so the
        // tag alone cannot tell "sa" from "s".
        val tags = map.getAttributes().mapValues { it.value.type }
        assertEquals(
            mapOf("s" to "string", "i" to "integer", "f" to "float", "b" to "boolean", "d" to "date",
                "sa" to "string", "ia" to "integer", "fa" to "float", "ba" to "boolean", "da" to "date"),
            tags
        )
        assertEquals("x", map.getAttributes()["s"]?.value())
    }

    @Test
    fun jsonLeavesOutWhatItCannotStore() {
        // A null JSONObject yields an empty map.
        assertTrue(AttributeMap(null).isEmpty)
        val map = AttributeMap(JSONObject(
            """{"long": 4294967297, "null": null, "object": {"a": 1}, "empty": [],
               "objects": [{"a": 1}], "badInts": [1, "x"], "kept": "y"}"""
        ))
        // Only "long" and "kept" survive. The null value, the nested object, the empty array, the
        // array of objects and the mixed array [1, "x"] are all dropped.
        assertEquals(setOf("long", "kept"), map.keySet())
        // 4294967297 is 2^32 + 1, and the expected 1 is its low 32 bits, so an oversized JSON
        // integer is narrowed to Int rather than rejected.
        assertEquals(1, map.getInt("long", 0))
    }

    @Test
    fun readsDoNotConvertTypes() {
        val map = AttributeMap()
        map.putInt("i", 1)
        map.putIntArray("ia", arrayListOf(1))
        assertNull(map.getString("i"))
        assertEquals(2f, map.getFloat("i", 2f))
        assertFalse(map.getBoolean("i", false))
        assertNull(map.getDate("i"))
        assertEquals(3, map.getInt("absent", 3))
        // Asking for the wrong array type gives an empty list. Asking for an array where a single
        // value or nothing is stored gives null.
        assertEquals(emptyList<String>(), map.getStringArray("ia"))
        assertNull(map.getIntArray("i"))
        assertNull(map.getIntArray("absent"))
    }

    @Test
    fun keySetAndAttributesAreLiveViews() {
        val map = AttributeMap()
        // The view is taken before the put, so the put must show through it.
        val attributes = map.getAttributes()
        map.putInt("a", 1)
        assertTrue(attributes.containsKey("a"))
        (map.keySet() as MutableSet<String>).remove("a")
        assertFalse(map.containsKey("a"))
    }

    @Test
    fun rejectsUnknownMergeRule() {
        val map = AttributeMap()
        map.setMergeRules(AttributeMap.RULE_REPLACE)
        // An unknown rule code throws and leaves the rule set earlier in place.
        assertThrows(IllegalArgumentException::class.java) { map.setMergeRules(0) }
        assertEquals(AttributeMap.RULE_REPLACE, map.getMergeRules())
    }
}
