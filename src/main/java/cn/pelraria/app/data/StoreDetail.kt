package cn.pelraria.app.data

/** 门店详情聚合：商品、技师、评价与评分。 */
data class StoreDetail(
    val id: String = "",
    val name: String = "",
    val address: String = "",
    val products: List<StoreProduct> = emptyList(),
    val technicians: List<Technician> = emptyList(),
    val reviews: List<ReviewLite> = emptyList(),
    val avgRating: String = "—",
    val reviewCount: Int = 0,
)
