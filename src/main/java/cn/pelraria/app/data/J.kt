/*
 * Reads values leniently from org.json objects: each getter treats a missing key or
 * JSONObject.NULL as absent and returns the caller's default, list unwraps a bare array or one
 * held under items, list or data, and obj yields a nested object only when it is non-empty.
 */
package cn.pelraria.app.data

import org.json.JSONArray
import org.json.JSONObject

/** 宽松 JSON 取值工具。
 *  字段缺失或为 null 时回退 default。*/
object J {
    fun str(o: JSONObject?, k: String, d: String = ""): String =
        o?.opt(k)?.takeIf { it !== JSONObject.NULL }?.toString() ?: d

    /**
     * Blank text counts as absent, giving null.
     */
    fun optStr(o: JSONObject?, k: String): String? =
        o?.opt(k)?.takeIf { it !== JSONObject.NULL }?.toString()?.takeIf { it.isNotBlank() }

    fun num(o: JSONObject?, k: String, d: Double = 0.0): Double {
        if (o == null) return d
        val v = o.opt(k) ?: return d
        if (v === JSONObject.NULL) return d
        // Strings are parsed, so "12.5" gives 12.5 and "abc" gives d.
        return when (v) {
            is Number -> v.toDouble()
            else -> v.toString().toDoubleOrNull() ?: d
        }
    }

    /**
     * Truncates toward zero, so 3.9 gives 3.
     */
    fun int(o: JSONObject?, k: String, d: Int = 0): Int = num(o, k, d.toDouble()).toInt()

    fun bool(o: JSONObject?, k: String, d: Boolean = false): Boolean =
        o?.optBoolean(k, d) ?: d

    fun list(v: Any?): List<JSONObject> {
        val arr = when (v) {
            is JSONArray -> v
            is JSONObject -> v.optJSONArray("items")
                ?: v.optJSONArray("list")
                ?: v.optJSONArray("data")
            else -> null
        } ?: return emptyList()
        val out = ArrayList<JSONObject>(arr.length())
        for (i in 0 until arr.length()) {
            val it = arr.opt(i)
            // Elements that are not objects are skipped.
            if (it is JSONObject) out.add(it)
        }
        return out
    }

    fun obj(v: Any?, key: String? = null): JSONObject? {
        if (v !is JSONObject) return null
        return if (key == null) v else v.optJSONObject(key)?.takeIf { it.length() > 0 }
    }
}
