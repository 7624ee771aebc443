/*
 * Holds one course; all fields default, and the duration is in seconds.
 */
package cn.pelraria.app.data

data class Course(
    val id: String = "",
    val title: String = "",
    val coverUrl: String? = null,
    val desc: String = "",
    val price: Double = 0.0,
    val durationSeconds: Int = 0,
)
