/*
 * Plain data holder for one store product, with an empty default for every field.
 */
package cn.pelraria.app.data

data class StoreProduct(
    val id: String = "",
    val name: String = "",
    val price: Double = 0.0,
    val type: String = "",
    val coverUrl: String? = null,
    val desc: String = ""
)
