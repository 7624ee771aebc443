/*
 * Plain data holder for a technician's grade, work hours and certification status.
 */
package cn.pelraria.app.data

data class Technician(
    val userId: String = "",
    val name: String = "",
    val grade: String = "",         // 技师等级
    val workHours: Double = 0.0,    // 工时
    val certified: Boolean = false  // 资质认证
)
