package cn.pelraria.app.data

/** 分销绑定（我邀请的人 / 我的推荐人）*/
data class DistributionSummary(
    val referrerName: String = "",
    val downlineCount: Int = 0,
    val commissionTotal: Double = 0.0,
    val relationId: String = "",
)
