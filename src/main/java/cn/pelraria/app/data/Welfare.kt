/*
 * Plain data holder for a welfare item redeemed with points, with stock, an exchangeability flag
 * and a reason.
 */
package cn.pelraria.app.data

data class Welfare(
    val id: String = "",
    val name: String = "",
    val pointsPrice: Int = 0,       // 福分兑换价格
    val stockQty: Int = 0,          // 库存
    val coverUrl: String? = null,   // 封面图
    val desc: String = "",
    val canExchange: Boolean = true,// 是否可兑换
    val reason: String = ""         // 不可兑换原因
)
