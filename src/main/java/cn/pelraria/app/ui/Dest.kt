package cn.pelraria.app.ui

/** 页面目的地：Root / Settings / StoreDetail。 */
sealed class Dest { object Root : Dest(); object Settings : Dest(); data class StoreDetail(val storeId: String) : Dest() }
