package cn.pelraria.app.data

/** 门店基本信息：id、名称、地址、电话。 */
data class Store(
    val id: String = "",
    val name: String = "",
    val address: String = "",
    val phone: String = "",
)
