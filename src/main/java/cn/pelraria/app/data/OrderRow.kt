/*
 * One order row built by Repo.orders; all fields default empty or zero.
 */
package cn.pelraria.app.data

data class OrderRow(
    val id: String = "",
    val tradeNo: String = "",
    val amount: Double = 0.0,
    val status: String = "",
    val type: String = "",
    val createdAt: String = "",
)
