package cn.pelraria.app.data

/**
 * 门店选项：orgId 为门店机构 ID，name 为门店显示名。
 */
data class StoreOption(val orgId: String, val name: String)
