package cn.pelraria.app.data

/** 会员详情 */
data class MemberSummary(
    val id: String = "",
    val name: String = "",
    val phone: String = "",
    val balance: Double = 0.0,
    val points: Double = 0.0,
    val levelText: String = "",
)
