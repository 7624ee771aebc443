/*
 * The labels repeat the six MEMBER tab labels from Capability.tabs, in the same order.
 */
package cn.pelraria.app.ui

/**
 * 会员端底部 Tab 及其显示标签。
 */
enum class Tab(val label: String) {
    HOME("首页"),
    MALL("商城"),
    WELFARE("福利"),
    COURSE("课程"),
    ORDER("服务"),
    MINE("我的"),
}
