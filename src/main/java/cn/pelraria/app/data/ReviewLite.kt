package cn.pelraria.app.data

/** 名店评价（详情内嵌展示评论用） */
data class ReviewLite(
    val rating: Int = 0,
    val content: String = "",
    val createdAt: String = "",
)
