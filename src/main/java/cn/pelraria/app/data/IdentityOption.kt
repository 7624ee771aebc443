package cn.pelraria.app.data

/** 身份选项 */
data class IdentityOption(
    val role: String,
    val label: String,
    val needsStore: Boolean,
    val stores: List<StoreOption>,
)
