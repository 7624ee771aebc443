/*
 * Maps a role string to its bottom navigation tabs, display name and badge color, and builds the
 * list shown when switching identity. The tab keys returned here are the same strings tabIcon
 * turns into icons, so a key added here also needs an icon there, or it falls back to Person.
 * Unrecognized roles get a single "mine" tab, their raw string as name, and the member color.
 */
package cn.pelraria.app.ui

import cn.pelraria.app.data.IdentityOption
import cn.pelraria.app.ui.theme.BrandPrimary
import cn.pelraria.app.ui.theme.BrandPrimaryDark
import cn.pelraria.app.ui.theme.BrandTeal

/** 底部 tab：key 供路由与图标，label 为显示文字。 */
data class NavTab(val key: String, val label: String)

/**
 * 身份 → 底部 tab 的映射。
 */
object Capability {

    /** 共用能力：身份切换、消息、协议、设置、安全。 */
    val COMMON = listOf("身份切换", "消息", "协议", "设置", "安全")

    /** 按身份给出底部 tab；未知身份只有「我的」。 */
    fun tabs(role: String): List<NavTab> = when (role) {
        "STORE_MANAGER" -> listOf(
            NavTab("dispatch", "派单"), NavTab("todo", "待办"), NavTab("tech", "技师"),
            NavTab("income", "收入"), NavTab("overview", "概览"))
        "TECHNICIAN" -> listOf(
            NavTab("dispatch", "派单"), NavTab("income", "收入"), NavTab("shift", "排班"),
            NavTab("academy", "学院"), NavTab("mine", "我的"))
        "MEMBER" -> listOf(
            NavTab("home", "首页"), NavTab("mall", "商城"), NavTab("welfare", "福利"),
            NavTab("course", "课程"), NavTab("order", "服务"), NavTab("mine", "我的"))
        else -> listOf(NavTab("mine", "我的"))
    }

    /**
     * When hired is false, a technician sees only the onboarding and mine tabs instead of the five
     * technician tabs.
     */
    fun techTabsIfNotHired(hired: Boolean) =
        if (hired) tabs("TECHNICIAN") else listOf(NavTab("onboard", "准入"), NavTab("mine", "我的"))

    /**
     * Any unrecognized role is shown as its raw string.
     */
    fun roleText(role: String) = when (role) {
        "TECHNICIAN" -> "技师"; "STORE_MANAGER" -> "店长"; "MEMBER" -> "会员"; else -> role
    }

    /** 身份徽标底色：会员品牌棕、技师松绿、店长深棕。 */
    fun roleColor(role: String) = when (role) {
        "TECHNICIAN" -> BrandTeal; "STORE_MANAGER" -> BrandPrimaryDark; else -> BrandPrimary
    }

    /** 身份切换候选；选项里没有会员身份时在最前补一个默认会员项。 */
    fun identityChoices(options: List<IdentityOption>): List<Pair<String, IdentityOption>> {
        val out = mutableListOf<Pair<String, IdentityOption>>()
        // Example: options holding only a TECHNICIAN entry give [default MEMBER, TECHNICIAN]. If
        // any option already has role MEMBER, nothing is added and the order follows options.
        if (options.none { it.role == "MEMBER" })
            out += "MEMBER" to IdentityOption("MEMBER", "会员", false, emptyList())
        // Each pair is keyed by the option's role, and duplicate roles in options are kept as
        // duplicate pairs.
        options.forEach { out += it.role to it }
        return out
    }
}
