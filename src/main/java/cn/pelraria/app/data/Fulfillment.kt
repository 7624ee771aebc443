package cn.pelraria.app.data

/** 履约单 */
data class Fulfillment(
    val id: String = "",
    val tradeNo: String = "",
    val stepText: String = "",
    val statusText: String = "",
    val amount: Double = 0.0,
    val itemNames: String = "",
    val redeemCode: String = "",
    val expectedAt: String = "",
)
