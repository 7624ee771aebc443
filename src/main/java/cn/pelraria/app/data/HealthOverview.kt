package cn.pelraria.app.data

/** 体征概览 */
data class HealthOverview(
    val text: String = "",
    val metricCount: Int = 0,
)
