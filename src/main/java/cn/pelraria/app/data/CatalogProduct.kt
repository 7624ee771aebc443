/*
 * Holds one catalog product; all fields default, so CatalogProduct() needs no arguments.
 */
package cn.pelraria.app.data

data class CatalogProduct(
    val id: String = "",
    val name: String = "",
    val price: Double = 0.0,
    val type: String = "",       // 产品类型
    val coverUrl: String? = null,
    val desc: String = "",
    val storeId: String = "",    // 所属店铺
)
