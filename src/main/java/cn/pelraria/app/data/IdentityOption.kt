package cn.pelraria.app.data

/** 身份选项 */
data class IdentityOption(
    val role: String,
    val label: String,
    val needsStore: Boolean,
    val stores: List<StoreOption>,
) {
    /** 所属门店的机构 ID；无门店时为 null。 */
    val orgId: String? get() = stores.firstOrNull()?.orgId
    /** 所属门店名；无门店时为空串。 */
    val orgName: String get() = stores.firstOrNull()?.name ?: ""
}
